/*
 * Drives a Bluetooth POS card reader as a CardReader. registerBluePos connects the
 * BtPosReaderDriver and records the result. Each card operation then powers the card on and builds
 * a CardOperations over this object, whose commands pass through transmitCard as hex strings.
 * Methods that check the connected flag close the reader in a finally block, clearing the flag, so
 * each needs a fresh registerBluePos first. The methods without that check only power the card off
 * and keep the link. Results come back as string or int codes, with "-1", "-2" or "-3" marking
 * failure depending on the method.
 */
package sunrise.bluetooth;

import android.content.Context;
import android.util.Log;

import com.renletro.cv.ByteUtil;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.tools.CardReader;
import com.renletro.icardreader.tools.CardOperations;
import com.renletro.reader.BtPosReaderDriver;
import com.renletro.reader.Logger2;

public class SRBtPosReader implements CardReader {
    private String TAG = this.getClass().getName();
    private BtPosReaderDriver btPosReaderDriver;
    /**
     * Set only by registerBluePos and cleared by closedReader; every method that tests it refuses
     * to touch the card while it is false.
     */
    private boolean mIsReaderConnected = false;

    public SRBtPosReader(Context mAppContext) {
        btPosReaderDriver = new BtPosReaderDriver(mAppContext);
    }

    /**
     * Has no finally block, so unlike writeIMSI it leaves the reader connected; an exception
     * returns 0.
     */
    private int writeIMSItoUnicom(final String imsi) {
        try {
            if (!mIsReaderConnected) {
                Log.e(TAG, "未连接写卡器");
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }

            if (!cardPowerOn()) {
                Log.e(TAG, "上电失败");
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }
            CardOperations cardOperations = new CardOperations(this);
            return cardOperations.writeImsi(imsi);

        } catch (final Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 卡断电
     */
    @Override
    public void cardPowerOff() {
        btPosReaderDriver.powerOff();
    }

    /**
     * 卡上电
     */
    @Override
    public boolean cardPowerOn() {
        return btPosReaderDriver.powerOn();
    }

    /**
     * 关闭阅读器
     */
    public void closedReader() {
        Logger2.info("关闭阅读器");
        try {

            // Exceptions from closing are only printed, and the flag below is cleared either way.
            btPosReaderDriver.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mIsReaderConnected = false;
    }

    /**
     * 从CPU卡中读取IMSI
     *
     * @return
     */
    public String queryImsi() {
        // The finally block closes the reader on every path, including the early returns; "-1" is
        // reached only when an exception was thrown.
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_FAILED;
            }
            CardOperations cardOperations = new CardOperations(this);
            return cardOperations.readImsi();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return "-1";
    }

    /**
     * 查询移动手机号码
     *
     * @return
     */
    public String queryPhoneNumber() {
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_FAILED;
            }
            CardOperations cardOperations = new CardOperations(this);
            return cardOperations.queryPhoneNumber();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return "-1";
    }

    /**
     * 查询卡序列号
     *
     * @return
     */
    public String queryUsimNo() {
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_FAILED;
            }
            CardOperations cardOperations = new CardOperations(this);
            return cardOperations.readIccid();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return "-1";
    }

    /**
     * 读取银行卡号
     *
     * @return
     */
    public String readBankCardNum() {
        // No connection check and no close: a failed power-on returns the failure code, otherwise
        // the card is powered off and the link is kept.
        if (!cardPowerOn()) {
            return ICCardInfo.RES_CARD_FAILED;
        }
        CardOperations cardOperations = new CardOperations(this);
        String bankCard = cardOperations.readBankCardNumber();
        cardPowerOff();
        return bankCard;
    }

    /**
     * 读取移动CPU卡信息
     *
     * @return
     */
    public ICCardInfo readCardInfo() {

        final ICCardInfo ci = new ICCardInfo();

        try {

            if (!mIsReaderConnected) {
                ci.retCode = ICCardInfo.RES_CARD_NO_DERVICE;
                return ci;
            }

            if (!cardPowerOn()) {
                ci.retCode = ICCardInfo.RES_CARD_FAILED;
                return ci;
            }

            CardOperations cardOperations = new CardOperations(this);
            // Both reads run before any check. An IMSI of "-1" sets the card type to "1" and
            // anything else sets "0", while success is decided by the ICCID alone.
            String imsi = cardOperations.readImsi();
            String iccid = cardOperations.readIccid();
            ci.CARDTYPE = "-1".equalsIgnoreCase(imsi) ? "1" : "0";

            if ("-1".equalsIgnoreCase(iccid)) {
                ci.retCode = ICCardInfo.RES_CARD_FAILED;
                ci.ICCID = "";
            } else {
                ci.retCode = ICCardInfo.RES_CARD_SUCCESS;
                ci.ICCID = iccid;
            }

        } catch (final Exception e) {
            e.printStackTrace();
            // An exception marks failure without setting ICCID, and the finally block still closes
            // the reader.
            ci.retCode = ICCardInfo.RES_CARD_FAILED;
        } finally {
            closedReader();
        }
        return ci;

    }

    /**
     * 读取移动CPU卡所有信息
     *
     * @return
     */
    public String readMobileCardAllInfo() {

        if (!cardPowerOn()) {
            return "-2";
        }
        CardOperations cardOperations = new CardOperations(this);
        String allInfo = cardOperations.readMobileCardAllInfo();
        // Reads up to three times in total while the result is "-1"; a third "-1" is returned as
        // is, and "-2" alone means power-on failed.
        if (allInfo.equals("-1")) {
            allInfo = cardOperations.readMobileCardAllInfo();
        }
        if (allInfo.equals("-1")) {
            allInfo = cardOperations.readMobileCardAllInfo();
        }
        cardPowerOff();
        return allInfo;
    }

    /**
     * 读取移动CPU卡信息
     *
     * @return
     */
    public String readMobileCardInfo() {

        if (!cardPowerOn()) {
            return "-2";
        }
        CardOperations cardOperations = new CardOperations(this);
        String allInfo = cardOperations.readMobileCardInfo();
        cardPowerOff();
        return allInfo;
    }

    /**
     * 读取移动CPU卡的ICCID号
     *
     * @return
     */
    public String readMobileICCardSN() {

        if (!cardPowerOn()) {
            return "-2";
        }
        CardOperations cardOperations = new CardOperations(this);
        String result = cardOperations.readIccid();
        cardPowerOff();
        return result;
    }

    /**
     * 获取SIM中ICCID
     *
     * @param simICCID
     * @return
     */
    public int readSimICCID(byte[] simICCID) {

        int flag = -1;
        try {
            // readCardInfo closes the reader, so any later guarded call needs registerBluePos
            // again.
            final ICCardInfo ci = readCardInfo();
            if (ci.retCode.equals("0")) {// 如果读到卡
                if (ci.CARDTYPE.equals("1")) {
                    // Copies the default-charset bytes of the ICCID into the caller's buffer. If
                    // the buffer is shorter, arraycopy throws, the catch prints it and flag stays
                    // -1. Card type "1" gives 1, "0" gives 0, and a retCode other than "0" gives
                    // -1.
                    final byte[] dest = ci.ICCID.getBytes();
                    System.arraycopy(dest, 0, simICCID, 0, dest.length);
                    flag = 1;
                } else if (ci.CARDTYPE.equals("0")) {
                    final byte[] dest = ci.ICCID.getBytes();
                    System.arraycopy(dest, 0, simICCID, 0, dest.length);
                    flag = 0;
                }
            } else {
                flag = -1;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public boolean registerBluePos(String name) {
        // Stores the driver's connect result, which gates every guarded method until closedReader
        // clears it.
        mIsReaderConnected = btPosReaderDriver.connect(name);
        return mIsReaderConnected;
    }

    @Override
    public byte[] transmitCard(byte[] command) {
        // The command goes to the driver as a hex string, and the hex reply is turned back into
        // bytes; both are logged together.
        String hexCommand = ByteUtil.toHexString(command, 0, 0, command.length);
        String response = btPosReaderDriver.transmit(hexCommand);
        Logger2.log(TAG, hexCommand + "\n" + response);
        return ByteUtil.hexToBytes(response);
    }


    /**
     * 写IMSI号到卡中
     *
     * @param imsi
     * @return
     */
    public int writeIMSI(String imsi) {

        try {
            // 首先测试连接状态，然后上电，然后写卡
            if (!mIsReaderConnected) {
                // The RES_CARD_* string codes are parsed to int here. The finally block closes the
                // reader even on these early returns, and 0 is returned after an exception.
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }

            if (!cardPowerOn()) {
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }
            CardOperations cardOperations = new CardOperations(this);
            return cardOperations.writeImsi(imsi);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closedReader();
        }
        return 0;

    }

    /**
     * 写短信中心号码
     *
     * @param code    短信中心号码
     * @param msgType 短信厂商类型
     * @return 1：写入成功，0：写入失败
     */
    public int writeMSGNumber(final String code, final byte msgType) {

        try {
            if (!mIsReaderConnected) {
                Log.e(TAG, "未连接写卡器");
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }

            if (!cardPowerOn()) {
                Log.e(TAG, "上电失败");
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }
            CardOperations cardOperations = new CardOperations(this);
            // writeSimCard treats any result other than 1 as failure; an exception returns 0 after
            // the reader is closed.
            return cardOperations.writeSmsCenterNumber(code, msgType);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closedReader();
        }
        return 0;

    }

    /**
     * 移动CPU卡写卡
     *
     * @return 写卡结果 -2：上电失败
     */
    public String writeMobileCard(String params) {

        // Like the other unguarded writes it has no connection check: "-2" means power-on failed,
        // and the card is powered off after writeApdu.
        if (!cardPowerOn()) {
            return "-2";
        }
        CardOperations cardOperations = new CardOperations(this);
        String result = cardOperations.writeApdu(params);
        cardPowerOff();
        return result;
    }

    /**
     * 移动CPU手机卡写卡
     *
     * @param params
     * @return 写卡结果 -2：上电失败
     */
    public String writeMobileCardSicuan(String params) {

        if (!cardPowerOn()) {
            return "-2";
        }
        CardOperations cardOperations = new CardOperations(this);
        String result = cardOperations.writeMobileCardSicuan(params);
        cardPowerOff();
        return result;
    }


    public String writeScaleCard(String pin, String kic, String kid, String imsi) {

        try {
            if (!mIsReaderConnected) {
                // "-3" covers no connection, power-on failure and any exception, including a null
                // result from writeScaleCard.
                return "-3";
            }
            if (!cardPowerOn()) {
                return "-3";
            }
            CardOperations operations = new CardOperations(this);
            String res = operations.writeScaleCard(pin, kic, kid, imsi);
            Logger2.info(TAG, res + "");
            if ("0".equals(res)) {
                return "0";
            }
            // Any result other than "0" is split on "||" and the second field is returned, so
            // "E||6A82" gives "6A82". Without a "||" the index throws and the catch yields "-3".
            return res.split("\\|\\|")[1];
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return "-3";
    }

    /**
     * 写SIM卡
     *
     * @param imsi
     * @param smsNo
     * @return
     */
    public boolean writeSimCard(String imsi, String smsNo) {
        Logger2.info("写入IMSI:" + imsi + ",smsNo:" + smsNo);

        // Stops at the first step whose result is not 1. The IMSI write leaves the reader
        // connected, so the SMS centre write can run on the same link, and that write closes it.
        int re = writeIMSItoUnicom(imsi);
        if (re != 1) {
            return false;
        }
        re = writeMSGNumber(smsNo, (byte) 0);

        if (re != 1) {
            return false;
        } else {
            return true;
        }

    }


}
