// Stand-in for the POS terminals' built-in RF card module (behind the vendor reader SDK stand-ins): here no card is
// in its field; a simulated card is plugged in under Robolectric (sunrise.sim.ShadowPosRfModule).
package sunrise.pos;

public class PosRfModule {

    private static final PosRfModule INSTANCE = new PosRfModule();

    public static PosRfModule get() {
        return INSTANCE;
    }

    /** Whether a card is in the field. */
    public boolean findCard() {
        return false;
    }

    /** Exchanges one APDU with the card in the field; the reply carries one trailing 0x00, null without a card. */
    public byte[] transceive(byte[] apdu) {
        return null;
    }
}
