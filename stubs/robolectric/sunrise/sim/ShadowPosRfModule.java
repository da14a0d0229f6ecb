// Simulated card in a POS terminal's RF field: PosRfModule answered by a simulated ID card (APDU in, reply out).
package sunrise.sim;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;
import java.util.function.UnaryOperator;

import sunrise.pos.PosRfModule;

@Implements(PosRfModule.class)
public class ShadowPosRfModule {

    private static UnaryOperator<byte[]> card;

    public static void setCard(UnaryOperator<byte[]> simulatedCard) {
        card = simulatedCard;
    }

    @Implementation
    protected boolean findCard() {
        return card != null;
    }

    @Implementation
    protected byte[] transceive(byte[] apdu) {
        byte[] reply = card == null ? null : card.apply(apdu);
        return reply == null ? null : Arrays.copyOf(reply, reply.length + 1);
    }

    @Resetter
    public static void reset() {
        card = null;
    }
}
