// Stand-in for the POS terminals' built-in RF card module as their card-reader SDKs expose it (the vendor reader
// stand-ins extend it): its field holds the simulated ID card of stubs/data/reader/sim-card.json.
package sunrise.pos;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.renletro.reader.DeviceHelper;
import com.renletro.reader.pos.IPOSCardReader;
import com.renletro.sim.SimCard;
import com.renletro.sim.SimData;

import java.util.Arrays;

public class PosRfModule implements IPOSCardReader {

    @Override
    public void init() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceHelper.getDeviceId(context);
    }

    /** Whether a card is in the field; the callback hears of it (with no tag, as the terminal SDKs report it). */
    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
        boolean found = SimData.get().idCard != null;
        if (found) callback.onTagDiscovered(null);
        return found;
    }

    @Override
    public void stopFindIDCard() {
    }

    /** Exchanges one APDU with the card in the field; the reply carries one trailing 0x00, null without a card. */
    @Override
    public byte[] transceive(byte[] apdu) {
        SimCard card = SimData.get().idCard;
        if (card == null) {
            return null;
        }
        byte[] reply = card.process(apdu);
        return Arrays.copyOf(reply, reply.length + 1);
    }

    @Override
    public boolean findICCard() {
        return false;
    }

    @Override
    public void stopFindICCard() {
    }

    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] apdu) {
        return null;
    }

    @Override
    public void icCardPowerOff() {
    }
}
