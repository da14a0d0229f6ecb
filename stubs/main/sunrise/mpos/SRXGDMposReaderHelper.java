// Stand-in for the XGD/DQ/M2/MF Bluetooth mPOS reader SDK: no such mPOS is reachable here, so connecting fails
// and every card operation reports failure.
package sunrise.mpos;

import android.content.Context;
import android.os.Handler;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.CardReader;

public class SRXGDMposReaderHelper implements CardReader {

    private final Handler handler;

    public SRXGDMposReaderHelper(Handler handler, Context context) {
        this.handler = handler;
    }

    /** @return 0 when connected; -1 here, no mPOS answers. */
    public int connectReader(String mac) {
        return -1;
    }

    public void disconnectReader() {
    }

    public void readCard(int timeoutSeconds) {
        if (handler != null) {
            handler.obtainMessage(-10102, -10102, -10102, null).sendToTarget();
        }
    }

    public IdentityCardZ readCardSync() {
        IdentityCardZ card = new IdentityCardZ();
        card.resCode = -10102;
        return card;
    }

    public void readIDCardByJson() {
        readCard(30);
    }

    public int readSimICCID(byte[] iccid) {
        return -1;
    }

    public boolean writeSimCard(String imsi, String msgNumber) {
        return false;
    }

    @Override
    public boolean cardPowerOn() {
        return false;
    }

    @Override
    public void cardPowerOff() {
    }

    @Override
    public byte[] transmitCard(byte[] apdu) {
        return null;
    }
}
