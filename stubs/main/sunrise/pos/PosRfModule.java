// Stand-in for the POS terminals' built-in RF card module (behind the vendor reader SDK stand-ins): its field holds
// the simulated ID card of stubs/data/reader/sim-card.json.
package sunrise.pos;

import com.renletro.sim.SimCard;
import com.renletro.sim.SimData;

import java.util.Arrays;

public class PosRfModule {

    private static final PosRfModule INSTANCE = new PosRfModule();

    public static PosRfModule get() {
        return INSTANCE;
    }

    /** Whether a card is in the field. */
    public boolean findCard() {
        return SimData.get().idCard != null;
    }

    /** Exchanges one APDU with the card in the field; the reply carries one trailing 0x00, null without a card. */
    public byte[] transceive(byte[] apdu) {
        SimCard card = SimData.get().idCard;
        if (card == null) {
            return null;
        }
        byte[] reply = card.process(apdu);
        return Arrays.copyOf(reply, reply.length + 1);
    }
}
