// Stand-in for the XGD/DQ/M2/MF Bluetooth mPOS reader SDK: it connects to the paired Bluetooth device with the
// given MAC, decodes the simulated ID card on the device and its card slot holds the simulated SIM, both of
// stubs/data/reader/sim-card.json (com.renletro.sim).
package sunrise.mpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.renletro.cv.ByteUtil;
import com.renletro.cv.IdInfoParser;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.CardOperations;
import com.renletro.icardreader.tools.CardReader;
import com.renletro.icardreader.tools.IData;
import com.renletro.icardreader.tools.IdCardDataUtil;
import com.renletro.reader.DeviceHelper;
import com.renletro.sim.SimCard;
import com.renletro.sim.SimData;
import com.zkteco.android.IDReader.WLTService;

import java.util.Arrays;
import java.util.Map;

import sunrise.api.CommonUtil;

public class SRXGDMposReaderHelper implements CardReader {

    private final Handler handler;
    private boolean connected;
    private SimCard slot;

    public SRXGDMposReaderHelper(Handler handler, Context context) {
        this.handler = handler;
    }

    /** @return 0 when a paired device has this MAC, else -1. */
    public int connectReader(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        connected = adapter != null && adapter.getRemoteDevice(mac).getBondState() == BluetoothDevice.BOND_BONDED;
        return connected ? 0 : -1;
    }

    public void disconnectReader() {
        connected = false;
        slot = null;
    }

    /** Reads the ID card and posts it as the reader does: what 0 with the JSON text (JSON mode) or the card, else the error code. */
    public void readCard(int timeoutSeconds) {
        IdentityCardZ card = readCardSync();
        int code = card.resCode;
        Object obj = code != 0 ? DeviceHelper.getErrorMap().get(code)
                : CommonUtil.getInstance().isReturnJSON() ? IdCardDataUtil.toJson(card) : card;
        if (handler != null) {
            handler.obtainMessage(code, code, code, obj).sendToTarget();
        }
    }

    /** The card in the field; resCode -10102 when not connected, -10104 without a card. */
    public IdentityCardZ readCardSync() {
        IdentityCardZ card = new IdentityCardZ();
        SimData data = SimData.get();
        if (!connected || data.idCard == null) {
            card.resCode = connected ? -10104 : -10102;
            return card;
        }
        byte[] text = data.idText();
        Map<String, String> info = IdInfoParser.parse(text, null);
        card.originalBytes = text;
        card.originalString = IData.encode(text);
        card.name = info.get("ID_NAME");
        card.gender = info.get("ID_GENDER_NAME");
        card.ethnicity = info.get("ID_NATION_NAME");
        card.birth = info.get("ID_BIRTHDAY");
        card.birthPrim = card.formatBirth(card.birth);
        card.cardNo = info.get("ID_NUMBER");
        card.address = info.get("ID_ADDRESS");
        card.authority = info.get("ID_ASSIGN_ORG");
        card.periodStart = info.get("ID_VALID_FROM");
        card.periodEnd = info.get("ID_VALID_TO");
        card.period = card.periodStart + "-" + card.periodEnd;
        card.periodPrim = card.formatPeriod(card.periodStart, card.periodEnd);
        card.avatar = new byte[38556];
        WLTService.wlt2Bmp(Arrays.copyOf(data.idPhoto(), 1024), card.avatar);
        card.dn = ByteUtil.toHexString(data.idDn(), 0, 0, data.idDn().length);
        return card;
    }

    public void readIDCardByJson() {
        readCard(30);
    }

    /** Copies the SIM's ICCID (ASCII) into {@code iccid}: 0 for a card with IMSI, 1 for a blank card, -1 on failure. */
    public int readSimICCID(byte[] iccid) {
        if (!cardPowerOn()) {
            return -1;
        }
        CardOperations ops = new CardOperations(this);
        String number = ops.readIccid();
        String imsi = ops.readImsi();
        cardPowerOff();
        if ("-1".equals(number)) {
            return -1;
        }
        System.arraycopy(number.getBytes(), 0, iccid, 0, number.length());
        return "-1".equals(imsi) ? 1 : 0;
    }

    /** Writes the IMSI, then the SMS centre number, to the SIM. */
    public boolean writeSimCard(String imsi, String msgNumber) {
        if (!cardPowerOn()) {
            return false;
        }
        CardOperations ops = new CardOperations(this);
        boolean ok = ops.writeImsi(imsi) == 1 && ops.writeSmsCenterNumber(msgNumber, (byte) 0) == 1;
        cardPowerOff();
        return ok;
    }

    @Override
    public boolean cardPowerOn() {
        slot = connected ? SimData.get().sim : null;
        return slot != null;
    }

    @Override
    public void cardPowerOff() {
        slot = null;
    }

    @Override
    public byte[] transmitCard(byte[] apdu) {
        return slot == null ? null : slot.process(apdu);
    }
}
