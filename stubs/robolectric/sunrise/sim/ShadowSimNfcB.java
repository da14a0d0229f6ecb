// Simulated type-B card in the phone's NFC field: NfcB.transceive answered by a simulated ID card (APDU in, reply out).
package sunrise.sim;

import android.nfc.tech.NfcB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.function.UnaryOperator;

@Implements(NfcB.class)
public class ShadowSimNfcB {

    private static UnaryOperator<byte[]> card;

    public static void setCard(UnaryOperator<byte[]> simulatedCard) {
        card = simulatedCard;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        byte[] reply = card == null ? null : card.apply(data);
        if (reply == null) {
            throw new IOException("Tag was lost.");
        }
        return reply;
    }

    @Resetter
    public static void reset() {
        card = null;
    }
}
