package com.cylalix.smartpos.tysmartposapi.inner.helper;

import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

/**
 * Groups card-reader operations (magnetic stripe, IC, contactless, PSAM, M1 and Ultralight) behind
 * a singleton that forwards calls to DeviceApi, and listener registration to TerminalApi. Most
 * methods return DeviceApi's CommandResponseData unchanged. openReader and closeReader fold
 * several calls into one boolean. The contact slot is fixed at IC_SLOT for presence and power
 * calls.
 */
public class CardReaderHelper {
    private static final byte IC_SLOT = 0x00;
    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;
    /**
     * Created lazily by getInstance with the first caller's APIs; later calls ignore their
     * arguments.
     */
    private static CardReaderHelper mCardReaderHelper;

    private CardReaderHelper(DeviceApi mDeviceApi, TerminalApi mTerminalApi) {
        this.mDeviceApi = mDeviceApi;
        this.mTerminalApi = mTerminalApi;
    }

    public static CardReaderHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi) {
        if (mCardReaderHelper == null) {
            synchronized (CardReaderHelper.class) {
                if (mCardReaderHelper == null)
                    mCardReaderHelper = new CardReaderHelper(deviceApi, terminalApi);
            }
        }
        return mCardReaderHelper;
    }

    private boolean isTrue(CommandResponseData data) {
        // Only a response whose data equals Boolean.TRUE counts as success; a null response or any
        // other data is failure.
        return data != null && Boolean.TRUE.equals(data.getData());
    }

    //-----------------卡通道------------------//

    /**
     * 打开所选的卡通道，全部成功返回true
     */
    public boolean openReader(boolean msr, boolean ic, boolean rf) {
        // Starts as true, so selecting no channel returns true.
        boolean ret = true;
        if (msr) {
            ret = isTrue(mDeviceApi.openMsc());
        }
        if (ic) {
            // The open call sits before && ret, so it still runs when an earlier channel failed.
            // For example, the magnetic reader failing and IC succeeding gives false, with both
            // attempted.
            ret = isTrue(mDeviceApi.openIC()) && ret;
        }
        if (rf) {
            ret = isTrue(mDeviceApi.openNFC()) && ret;
        }
        return ret;
    }

    public boolean closeReader(boolean msr, boolean ic, boolean rf) {
        // Combines results the same way as openReader: every selected channel is closed, and one
        // failure makes the result false.
        boolean ret = true;
        if (msr) {
            ret = isTrue(mDeviceApi.closeMsc());
        }
        if (ic) {
            ret = isTrue(mDeviceApi.closeIC()) && ret;
        }
        if (rf) {
            ret = isTrue(mDeviceApi.closeNFC()) && ret;
        }
        return ret;
    }

    public void setCardSearchedListener(TYCardSearchedListener listener) {
        mTerminalApi.setCardSearchedListener(listener);
    }

    //-----------------磁条卡与磁道加密------------------//

    public CardInfo subCommonGetMscData(String random, byte downgrade) {
        return mDeviceApi.getMscData(random, downgrade);
    }

    public CommandResponseData subCommonEncTrack2Data(String random, String track2) {
        return mDeviceApi.encrytedTrack2Data(random, track2);
    }

    //-----------------IC/非接/PSAM------------------//

    public CommandResponseData active() {
        return mDeviceApi.nfcActive();
    }

    public CommandResponseData halt() {
        return mDeviceApi.nfcHalt();
    }

    public CommandResponseData isCardExists() {
        // Presence, power on and power off use slot 0; transmitIC takes no slot.
        return mDeviceApi.isCardExists(IC_SLOT);
    }

    public CommandResponseData getRfCardATR() {
        return mDeviceApi.getRfCardATR();
    }

    public CommandResponseData powerOn() {
        return mDeviceApi.icPowerOn(IC_SLOT);
    }

    public CommandResponseData powerOff() {
        return mDeviceApi.icPowerOff(IC_SLOT);
    }

    public CommandResponseData transmitIC(byte[] apdu) {
        return mDeviceApi.transmitIC(apdu);
    }

    public CommandResponseData transmitRF(byte[] apdu) {
        return mDeviceApi.transmitRF(apdu);
    }

    public CommandResponseData transmitPSAM(int no, byte[] apdu) {
        // no selects the PSAM card and is passed on unchanged as an int.
        return mDeviceApi.transmitPSAM(no, apdu);
    }

    public CommandResponseData openPSAMCard(int no) {
        return mDeviceApi.openPSAMCard(no);
    }

    public CommandResponseData closePSAMCard(int no) {
        return mDeviceApi.closePSAMCard(no);
    }

    //-----------------M1卡与超轻卡------------------//

    /**
     * @param keyType 0：A密钥，1：B密钥
     */
    public CommandResponseData verifyKey(int no, byte[] key, int keyType) {
        // DeviceApi takes keyType first, then no, then key. Both ints are cast to byte, so 256
        // would be sent as 0.
        return mDeviceApi.verifyKey((byte) keyType, (byte) no, key);
    }

    public CommandResponseData readBlock(int no, int block) {
        // block comes before no in DeviceApi's arguments, the reverse of this method's order.
        return mDeviceApi.readBlock((byte) block, (byte) no);
    }

    public CommandResponseData writeBlock(int no, int block, byte[] data) {
        return mDeviceApi.writeBlock((byte) block, (byte) no, data);
    }

    public CommandResponseData readValue(int no, int block) {
        return mDeviceApi.readValue((byte) block, (byte) no);
    }

    public CommandResponseData writeValue(int no, int block, byte[] data) {
        return mDeviceApi.writeValue((byte) block, (byte) no, data);
    }

    public CommandResponseData increaseValue(int no, int block, int value) {
        // The int is converted with GPMethods.Int2HexStr at width 8, then turned into bytes with
        // str2bytes before it is sent.
        return mDeviceApi.increaseValue((byte) block, (byte) no, GPMethods.str2bytes(GPMethods.Int2HexStr(value, 8)));
    }

    public CommandResponseData decreaseValue(int no, int block, int value) {
        return mDeviceApi.decreaseValue((byte) block, (byte) no, GPMethods.str2bytes(GPMethods.Int2HexStr(value, 8)));
    }

    public CommandResponseData readMifareUltralightCard(int address) {
        // The address is cast to byte, keeping only its low eight bits.
        return mDeviceApi.readMifareUltralightCard((byte) address);
    }

    public CommandResponseData writeMifareUltralightCard(int address, byte[] data) {
        return mDeviceApi.writeMifareUltralightCard((byte) address, data);
    }
}
