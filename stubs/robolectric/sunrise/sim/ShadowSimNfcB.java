// Simulated type-B card in the phone's NFC field: NfcB.transceive is answered by the simulated ID card of
// stubs/data/reader/sim-card.json.
package sunrise.sim;

import android.nfc.tech.NfcB;

import com.renletro.sim.SimCard;
import com.renletro.sim.SimData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcB.class)
public class ShadowSimNfcB extends ShadowBasicTagTechnology {

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        // Skips Android's connect() check, which throws IllegalStateException first.
        SimCard card = SimData.get().idCard;
        if (card == null) {
            throw new IOException("Tag was lost.");
        }
        return card.process(data);
    }
}
