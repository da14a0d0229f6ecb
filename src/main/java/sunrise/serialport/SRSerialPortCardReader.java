/*
 * Reads second-generation ID cards and reads or writes SIM and mobile cards over a serial-port
 * reader. An IdCardDriver is built with this object as its ID-info listener, state listener and
 * transport. readCard resets the per-read state, and the listener methods fill the shared info
 * object and post Handler messages: what 0 for a card, the error code for a failure, 10001 for
 * progress. The SIM methods check the flag set by registerReader, power the card on, run one
 * CardOperations command through transmitCard, then power off or close the reader. For the
 * serial-port reader type, one static thread re-authenticates about every 23 hours until
 * stopInitThread.
 */
package sunrise.serialport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.renletro.cv.ByteUtil;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.CardOperations;
import com.renletro.icardreader.tools.CardReader;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.icardreader.tools.IData;
import com.renletro.reader.AuthHelper;
import com.renletro.reader.CardTransport;
import com.renletro.reader.DeviceHelper;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.IdCardDriver;
import com.renletro.reader.IdInfoListener;
import com.renletro.reader.Logger2;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.ReaderManager;
import com.renletro.reader.ReaderStateListener;
import com.renletro.reader.ServerAddress;
import com.renletro.reader.ServerConfig;
import com.renletro.reader.serialport.SerialPortReader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sunrise.DeviceInfo2;
import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;

/**
 * 串口读卡器
 */
public class SRSerialPortCardReader implements CardReader, IdInfoListener, ReaderStateListener, CardTransport, ISRSerialPortCardReader{
    private static final String TAG = "SRotgCardReader";
    /**
     * Lock, thread and reading flag are static, so every instance shares one authentication
     * thread. isReadingID tells that thread to skip authenticating while a readCard is running.
     */
    private static final Object INIT_THREAD_LOCK = new Object();
    private static volatile Thread initThread = null;
    private static boolean isReadingID = false;
    /**
     * Set only by registerReader, true when openReader returns 0, and cleared by closedReader. The
     * SIM methods return the no-device code while it is false.
     */
    private boolean mIsReaderConnected;
    private ReaderConfig mManagerInfo;
    /**
     * Default ID-read timeout in milliseconds, used by readCard().
     */
    private long mTimeOut = 30000;
    /**
     * Highest driver state seen in the current read. readCard resets it to 0, stateChanged accepts
     * only higher states, and connectStatus reports false while it is 0.
     */
    private int nowState;
    /**
     * Last code given to handlerError. The sync reads substitute -99 when it is still 0.
     */
    private int mErrorCode;
    private Handler mHandler;
    private Context mContext;
    private Map<Integer, String> errorMap = null;
    /**
     * Sixteen zero bytes until getDeviceInfo reads the reader id; a failed read there leaves the
     * previous value.
     */
    private byte[] readerId = new byte[16];
    /**
     * Result of the current or last ID read. readCard replaces it, idInfo replaces it again, and
     * idImage and idInfoText write into whichever object is current.
     */
    private IdentityCardZ info;
    /**
     * Highest progress value already posted; -1 lets the first value of a read through.
     */
    private int progressTemp = -1;
    private String hardwareVersion = "";
    private IdCardDriver readerDriver;
    /**
     * 串口通信读身份证
     */
    private SerialPortReader serialPortReader = new SerialPortReader();

    /**
     * Sets up the config, then the driver and the authentication thread through initReader.
     */
    public SRSerialPortCardReader(Handler handler,
                            Context context) {
        this.mHandler = handler;
        this.mContext = context;
        this.mManagerInfo = ReaderManager.getInstance().getConfig();
        if (mManagerInfo == null) {
            this.mManagerInfo = new ReaderConfig();
        }
        // getAppId reads mContext, so the context must be assigned before this line; a null app id
        // is stored as is.
        mManagerInfo.setSerialNumber(getAppId());
        mManagerInfo.setChallenge(DeviceHelper.INSTANCE.getChallenge(context));
        ReaderManager.init(context);
        initReader();
    }

    /**
     * Posts the error with what, arg1 and arg2 all set to err and the errorMap text as obj, which
     * is null for a code not in the map. Any exception is printed, and the failure is logged in
     * every case.
     */
    private void handlerError(final int err) {
        try {
            mErrorCode = err;
            String msg = errorMap.get(err);
            if (mHandler != null) {
                mHandler.obtainMessage(err, err, err, msg).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Logger2.error("读身份证失败: " + err);
        }
    }

    /**
     * Progress messages (what 10001) pass only when higher than the last one sent. After 40, a
     * later 40 or 30 is dropped; any other what is always posted.
     */
    private void handlerMessage(final int what, final Object obj) {
        if (mHandler != null) {
            //控制进度消息不重复发送
            if (what == 10001) {
                // For what 10001, obj must be an Integer or the cast throws.
                if ((int) obj > progressTemp) {
                    progressTemp = (int) obj;
                } else {
                    return;
                }
            }
            mHandler.obtainMessage(what, what, what, obj).sendToTarget();
        }
    }

    private void initErrorMap() {
        this.errorMap = DeviceHelper.getErrorMap();
    }

    private void initReader() {
        // The driver gets this object for ID data, state changes and card transport, plus the
        // serial port reader used to talk to the device.
        readerDriver = new IdCardDriver(this.mContext, this, this, this, mManagerInfo, serialPortReader);
        ReaderType readerType = CommonUtil.getInstance().getReaderType();
        // For other reader types the driver and error map are still set up, but the region and
        // authorization thread are not.
        initErrorMap();
        if (ReaderType.SERIAL_PORT != readerType) {
            return;
        }
        mManagerInfo.setRegion(DeviceHelper.INSTANCE.getRegionCode(mContext));
        // A second reader finds the static field set and starts no thread, so one authentication
        // loop serves all instances.
        if (initThread == null) {
            initThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends once initThread no longer holds this thread: stopInitThread
                    // clears it (or a later reader's thread replaces it), then interrupts and
                    // notifies to end the wait.
                    while (initThread == Thread.currentThread()) {
                        // Skipped while an ID read is running; the read mode and empty firmware
                        // version are set and forced authentication is requested before each run.
                        if (!isReadingID) {
                            mManagerInfo.setReadMode(2);
                            mManagerInfo.setFirmwareVersion("");
                            AuthHelper.INSTANCE.forceAuth = true;
                            int authRes = AuthHelper.INSTANCE.authenticate(mManagerInfo);
                            // A failed authentication is only logged; the loop still goes on to
                            // wait.
                            if (authRes != 0) {
                                Logger2.error(TAG, "authRes err: " + authRes);
                            }
                        }
                        // Waits 23 × 60 × 60 × 1000 = 82,800,000 ms under the lock;
                        // stopInitThread's notify or interrupt ends the wait early.
                        synchronized (INIT_THREAD_LOCK) {
                            try {
                                // 如果长时间不进行读卡操作，将自动进行授权算法 TTL
                                INIT_THREAD_LOCK.wait(23 * 60 * 60 * 1000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            });
            initThread.start();
        }
    }

    /**
     * 读二代证
     */
    private void readCard(long timeout) {
        // Marks a read so the authentication thread skips its run, and resets progress so this
        // read's first progress message is posted.
        isReadingID = true;
        progressTemp = -1;
        CommonUtil.getInstance().setFileLog(false);
        Logger2.info("readCard:" + timeout);
        new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
        // A fresh object, so this read's callbacks and failure code do not land in the previous
        // result.
        info = new IdentityCardZ();
        try {
            mManagerInfo.setReadMode(2);
            // Lets stateChanged accept states from 10 upward again for this read.
            nowState = 0;
            // Blocks for up to the timeout in milliseconds.
            int resultCode = readerDriver.readWithTimeout(timeout);
            // A nonzero result is posted and also stored on info, where readCardSync reads it.
            if (resultCode != 0) {
                handlerError(resultCode);
                info.resCode = resultCode;
            }
        } catch (Exception e) {
            // Any exception during the read is reported as -4.
            e.printStackTrace();
            handlerError(-4);
            info.resCode = -4;
        } finally {
            // Cleared in finally, so an exception does not leave the authentication thread
            // skipping its runs.
            isReadingID = false;
        }
    }

    public static void stopInitThread() {
        // Clears the field first, so the woken loop ends and a later initReader can start a new
        // thread, then interrupts and notifies under the lock so a thread already waiting wakes at
        // once.
        if (initThread != null) {
            Thread thread = initThread;
            initThread = null;
            thread.interrupt();
            synchronized (INIT_THREAD_LOCK) {
                INIT_THREAD_LOCK.notify();
            }
        }
    }

    public String GetSIMATR() {
        if (!mIsReaderConnected) {
            // 写卡器未连接
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }
        try {
            byte[] atrBytes = readerDriver.powerOnOtg();
            // Any IOException while powering on or off, or no ATR, returns "-2".
            String simATR = atrBytes == null ? "-2" : ByteUtil.toHexString(atrBytes, 0, 0, atrBytes.length);
            // Power is turned off after the ATR is read, also when the ATR was null.
            readerDriver.powerOffOtg();
            return simATR;
        } catch (IOException e) {
            e.printStackTrace();
            return "-2";
        }
    }

    @Override
    public void cardPowerOff() {
        // Errors while powering off are ignored.
        try {
            readerDriver.powerOffOtg();
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean cardPowerOn() {
        try {
            // True when power-on returns an ATR, false on null or IOException.
            return readerDriver.powerOnOtg() != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Switches the slot to NFC before powering on and leaves it set. Returns 1 when the ATR hex is
     * longer than 4 characters and starts with "3B" (for example "3B8F80"), 0 for any other such
     * ATR, and -1 when power-on fails or the ATR has at most two bytes.
     */
    public int checkNotContactCardType() {
        readerDriver.setSlotType(ICCardType.NFC_SLOT);
        byte[] atrBytes = null;
        try {
            atrBytes = readerDriver.powerOnOtg();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String simATR = null;
        if (atrBytes != null) {
            simATR = ByteUtil.toHexString(atrBytes, 0, 0, atrBytes.length);
        }
        int cardType;
        if (simATR != null && simATR.length() > 4) {
            if (simATR.startsWith("3B")) {
                cardType = 1;
            } else {
                cardType = 0;
            }
        } else {
            cardType = -1;
        }
        return cardType;
    }

    /**
     * 关闭读卡器
     */
    public void closedReader() {
        // The flag is cleared even if close throws, so SIM methods report no device until
        // registerReader succeeds again.
        try {
            readerDriver.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mIsReaderConnected = false;
    }

    /**
     * 获取写卡器的连接状态
     */
    public boolean connectStatus() {
        // While connected, reports false until a read has moved nowState past 0; when not
        // connected, false.
        if (mIsReaderConnected) {
            if (nowState == 0) {
                return false;
            }
        }
        return mIsReaderConnected;
    }

    public void enableAutoServer(boolean isEnable) {
        // Changes the shared ServerConfig: null host and port 0 when disabled, the fixed default
        // host and port when enabled.
        ServerConfig serverConfig = ServerConfig.getInstance();
        if (!isEnable) {
            serverConfig.setServer(null, 0);
        } else {
            serverConfig.setServer("decode.example", 6100);
        }
    }

    public String getAPIVersion() {
        return mManagerInfo.getApiVersion();
    }

    /**
     * Resolves the package name through PackageManager; returns null if the package is not found.
     */
    public String getAppId() {
        String appId = mContext.getPackageName();
        try {
            appId = mContext.getPackageManager().getApplicationInfo(appId, 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appId = null;
        }
        return appId;
    }

    public String getDeviceId() {
        return DeviceHelper.getDeviceId(mContext);
    }

    /**
     * The reader id is the bytes of readCardId's string in the platform charset; on IOException
     * the previous readerId is reported. connectType is always 3.
     */
    public DeviceInfo2 getDeviceInfo() {
        Logger2.info("getDeviceInfo");
        DeviceInfo2 deviceInfo = new DeviceInfo2();
        try {
            readerId = readerDriver.readCardId().getBytes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        deviceInfo.readerId = readerId;
        deviceInfo.connectType = 3;
        return deviceInfo;
    }


    public String getIDSerialNumber() {
        // Returns the config's country value.
        return this.mManagerInfo.getCountry();
    }

    public String getMsgIDInfo() {
        // The driver's serial id string, also used as the JSON payload when JSON results are on.
        return this.readerDriver.getSerialId();
    }

    public String getSN() {
        try {
            return readerDriver.readCardId();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSoftVersion() {
        return this.mManagerInfo.getSdkVersion();
    }

    @Override
    public void idImage(byte[] img) {
        // Needs a readCard to have created info before the driver calls this.
        info.avatar = img;
    }

    @Override
    public void idInfo(IdentityCardZ idCard) {
        // Success posts what 0 with the getMsgIDInfo string when CommonUtil's JSON flag is on,
        // otherwise with the card object; a nonzero resCode goes through handlerError.
        this.info = idCard;
        if (this.info.resCode == 0) {
            if (mHandler != null) {
                if (CommonUtil.getInstance().isReturnJSON()) {
                    mHandler.obtainMessage(0, 0, 0, getMsgIDInfo()).sendToTarget();
                } else {
                    mHandler.obtainMessage(0, 0, 0, this.info).sendToTarget();
                }
            }
        } else {
            this.handlerError(this.info.resCode);
        }
    }

    @Override
    public void idInfoText(byte[] idBytes) {
        // Keeps the raw text bytes along with their IData encoding.
        info.originalBytes = idBytes;
        info.originalString = IData.encode(idBytes);
    }

    public void isAutoDServer(boolean enable) {
        mManagerInfo.setEnabled(false);
    }

    public void onNetDelayChange(long netDelay) {
    }

    /**
     * Returns the no-device code both when not connected and when power-on fails, and "-1" on any
     * exception. The finally closes the reader on every path, so it must be registered again
     * afterwards.
     */
    public String queryImsi() {
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }
            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }
            return new CardOperations(this).readImsi();
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            closedReader();
        }
    }

    /**
     * Same steps and codes as queryImsi, returning the phone number and closing the reader
     * afterwards.
     */
    public String queryPhoneNumber() {
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }
            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }
            return new CardOperations(this).queryPhoneNumber();
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            closedReader();
        }
    }

    /**
     * Same steps and codes as queryImsi, returning the ICCID and closing the reader afterwards.
     */
    public String queryUsimNo() {
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }
            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }
            return new CardOperations(this).readIccid();
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            closedReader();
        }
    }

    @Override
    public void readCard() {
        // Uses the 30000 ms default.
        this.readCard(this.mTimeOut);
    }

    public void readCard(int timeoutSecond) {
        // Seconds to milliseconds, computed in int: 20 gives 20000.
        this.readCard((long) (timeoutSecond * 1000));
    }

    /**
     * 读取SIM卡的信息
     */
    public ICCardInfo readCardInfo() {
        // Returns the no-device code when not connected and the failed code when power-on fails.
        // The finally closes the reader on every path, including the early returns.
        ICCardInfo cardInfo = new ICCardInfo();
        try {
            if (!mIsReaderConnected) {
                cardInfo.retCode = ICCardInfo.RES_CARD_NO_DERVICE;
                return cardInfo;
            }
            //上电失败
            if (!cardPowerOn()) {
                cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
                return cardInfo;
            }
            CardOperations cardOperations = new CardOperations(this);
            String imsi = cardOperations.readImsi();
            String iccid = cardOperations.readIccid();
            //读卡失败
            if ("-1".equalsIgnoreCase(imsi)) {
                // CARDTYPE depends only on the IMSI read: "1" when it returned "-1", otherwise
                // "0". It is set before the ICCID check, so a failed result still carries it.
                cardInfo.CARDTYPE = "1";
            } else {
                cardInfo.CARDTYPE = "0";
            }
            if ("-1".equalsIgnoreCase(iccid)) {
                cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
                cardInfo.ICCID = "";
                return cardInfo;
            }
            cardInfo.retCode = ICCardInfo.RES_CARD_SUCCESS;
            cardInfo.ICCID = iccid;
            return cardInfo;
        } catch (Exception e) {
            e.printStackTrace();
            cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
            return cardInfo;
        } finally {
            closedReader();
        }
    }

    @Override
    public IdentityCardZ readCardSync() {
        // A zero resCode without an avatar also counts as failure. It then takes mErrorCode, or
        // -99 if no error was recorded: a read returning 0 with no image and no error gives -99.
        this.readCard();
        int resCode = this.info.resCode;
        if (resCode != 0 || this.info.avatar == null) {
            if (mErrorCode == 0) {
                mErrorCode = -99;
            }
            resCode = mErrorCode;
            this.info.resCode = resCode;
        }
        return this.info;
    }

    /**
     * Returns "-2" on power-on failure. It powers off but does not close, so the reader stays
     * registered, unlike queryUsimNo.
     */
    public String readICCID() {
        String ICCIDStr;
        if (!mIsReaderConnected) {
            ICCIDStr = ICCardInfo.RES_CARD_NO_DERVICE;
            Logger2.error(TAG, "未连接写卡器");
        } else {
            //如果上点失败 直接返回
            if (cardPowerOn() == false) {
                return "-2";
            }
            CardOperations cardOperations = new CardOperations(this);
            ICCIDStr = cardOperations.readIccid();
            cardPowerOff();
        }
        return ICCIDStr;
    }

    public void readIDCardByJson() {
        // Sets the shared JSON flag on; nothing here sets it back, so later reads also post JSON.
        CommonUtil.getInstance().setReturnJSON(true);
        this.readCard();
    }

    /**
     * Success returns getMsgIDInfo. Otherwise it returns JSON with the code and "code text", for
     * example result -99 with message "-99 null" when the map has no entry. A JSONException
     * returns "".
     */
    public String readIDCardByJsonSync() {
        JSONObject json;
        CommonUtil.getInstance().setReturnJSON(true);
        this.readCard();
        int resCode = this.info.resCode;
        if (resCode == 0 && this.info.avatar != null) {
            return this.getMsgIDInfo();
        }
        if (mErrorCode == 0) {
            mErrorCode = -99;
        }
        this.info.resCode = mErrorCode;
        json = new JSONObject();
        try {
            json.put("result", this.info.resCode);
            String msg = this.info.resCode + " " + this.errorMap.get(this.info.resCode);
            json.put("message", msg);
            return json.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public String readIMSI() {
        String IMSIStr;
        if (!mIsReaderConnected) {
            IMSIStr = ICCardInfo.RES_CARD_NO_DERVICE;
            Logger2.error(TAG, "未连接写卡器");

        } else {
            //如果上电 失败 直接返回
            if (cardPowerOn() == false) {
                return "-2";
            }
            CardOperations cardOperations = new CardOperations(this);
            IMSIStr = cardOperations.readImsi();
            cardPowerOff();
        }
        return IMSIStr;
    }

    public String readM1CardUID() {
        byte[] atr;
        String cardNumber = "";
        try {
            // Does not check mIsReaderConnected. A null ATR gives "-2"; an IOException returns
            // whatever cardNumber held.
            atr = readerDriver.powerOnOtg();
            if (atr == null) {
                return "-2";
            } else {
                //"读取M1卡号",
                byte[] apduM1CardUID = ByteUtil.hexToBytes("FFCA000000");
                byte[] uidReply = readerDriver.transmitApdu(apduM1CardUID);
                if (uidReply != null) {
                    cardNumber = ByteUtil.toHexString(uidReply, 0, 0, uidReply.length);
                    // Drops a trailing 9000 status: "A1B2C3D49000" gives "A1B2C3D4". Anything
                    // under five characters, including no reply, becomes "-4".
                    if (cardNumber.endsWith("9000")) {
                        cardNumber = cardNumber.substring(0, cardNumber.length() - 4);
                    }
                }

                if (cardNumber.length() < 5) {
                    cardNumber = "-4";
                }

                readerDriver.powerOffOtg();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cardNumber;
    }

    public String readMobileCardAllInfo() {
        String result;
        if (!mIsReaderConnected) {
            result = ICCardInfo.RES_CARD_NO_DERVICE;
        } else //如果上点失败 直接返回
        {
            if (cardPowerOn() == false) {
                return "-2";
            }
            CardOperations cardOperations = new CardOperations(this);
            //依次尝试三种读取方式，前一种返回 "-1" 时再试下一种
            result = cardOperations.readMobileCardAllInfo();
            if (result.equals("-1")) {
                result = cardOperations.readMobileCardAllInfo();
            }
            if (result.equals("-1")) {
                result = cardOperations.readMobileCardAllInfo();
            }
            cardPowerOff();
        }
        return result;
    }

    public String readMobileCardInfo() {
        String info;
        if (!mIsReaderConnected) {
            info = ICCardInfo.RES_CARD_NO_DERVICE;
        } else //如果上点失败 直接返回
        {
            // Returns "-2" on power-on failure and powers off without closing.
            if (cardPowerOn() == false) {
                return "-2";
            }
            CardOperations cardOperations = new CardOperations(this);
            info = cardOperations.readMobileCardInfo();
            cardPowerOff();
        }
        return info;
    }

    /**
     * Reads the ICCID like readICCID, without logging when not connected.
     */
    public String readMobileICCardSN() {
        String ICCIDStr;
        if (!mIsReaderConnected) {
            ICCIDStr = ICCardInfo.RES_CARD_NO_DERVICE;
        } else {
            //如果上点失败 直接返回
            if (cardPowerOn() == false) {
                return "-2";
            }
            CardOperations cardOperations = new CardOperations(this);
            ICCIDStr = cardOperations.readIccid();
            cardPowerOff();
        }
        return ICCIDStr;
    }

    /**
     * 读取SIM卡的ICCID
     *
     * @param ICCID 接收ICCID数据，返回参数
     * @return 1 或 0：读取成功（取决于卡类型），-1：读取失败
     */
    @Override
    public int readSimICCID(byte[] ICCID) {
        // readCardInfo closes the reader. The ICCID bytes are copied into the caller's array,
        // which must hold them or the exception gives -1. Returns 1 when the IMSI read failed, 0
        // otherwise, and -1 when retCode is not "0".
        try {
            //读取当前卡的信息
            ICCardInfo iccCardInfo = readCardInfo();
            if (iccCardInfo.retCode.equals("0")) {
                if (iccCardInfo.CARDTYPE.equals("1")) {
                    byte[] data = iccCardInfo.ICCID.getBytes();
                    System.arraycopy(data, 0, ICCID, 0, data.length);
                    return 1;
                } else if (iccCardInfo.CARDTYPE.equals("0")) {
                    byte[] data = iccCardInfo.ICCID.getBytes();
                    System.arraycopy(data, 0, ICCID, 0, data.length);
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public String readSimIMSIAndMSGNumber() {
        String str;
        if (!mIsReaderConnected) {
            // 写卡器未连接
            str = ICCardInfo.RES_CARD_NO_DERVICE;
            Logger2.error(TAG, "未连接写卡器");
        } else {
            //如果上点失败 直接返回
            if (cardPowerOn() == false) {
                return "-2";
            }
            CardOperations cardOperations = new CardOperations(this);
            // Result is the IMSI and SMS centre number joined by "&".
            str = cardOperations.readImsi() + "&" + cardOperations.readSmsCenterNumber();
            cardPowerOff();
        }
        return str;
    }

    @Override
    public boolean registerReader(String usbDeviceName, int baudrate) {
        // With no device name it only probes for the module and leaves mIsReaderConnected
        // unchanged.
        if(usbDeviceName == null || usbDeviceName.isEmpty()) {
            return serialPortReader.findMyMoudle(mContext);
        }
        mIsReaderConnected = (readerDriver.openReader(usbDeviceName, baudrate) == 0);
        Logger2.info("串口注册结果:" + mIsReaderConnected);
        return mIsReaderConnected;
    }

    public void setAppSecretKey(String appSecretKey) {
        // The token hashes serial number, password and secret concatenated; a null part is
        // concatenated as "null".
        mManagerInfo.setToken(DeviceHelper.hashSecret(mManagerInfo.getSerialNumber() + mManagerInfo.getPassword() + appSecretKey));
    }

    public void setDecodeServerListener(IDecodeIDServerListener listener) {
        this.readerDriver.setDecodeListener(listener);
    }

    public void setMaxTryCount(int count) {
        readerDriver.maxRetry = count;
    }

    public void setTheServer(String ip, int port) {
        // Replaces the config's server list with this one address.
        ServerAddress address = new ServerAddress().setHost(ip).setPort(port);
        mManagerInfo.clearCards();
        mManagerInfo.addCard(address);
    }

    @Override
    public void setTheServer(String ip1, int port1, String ip2, int port2) {
        // Replaces the list with both addresses, first one first.
        ServerAddress address1 = new ServerAddress().setHost(ip1).setPort(port1);
        ServerAddress address2 = new ServerAddress().setHost(ip2).setPort(port2);
        mManagerInfo.clearCards();
        mManagerInfo.addCard(address1);
        mManagerInfo.addCard(address2);
    }

    @Override
    public void stateChanged(int currentState) {
        // Only rising states count: 13 arriving after 15 is ignored.
        if (currentState <= nowState) {
            return;
        }
        nowState = currentState;
        int progress = 0;
        // Maps states 10 to 16 to progress 10, 30, 40, 50, 60, 80 and 95. States below 10 post
        // nothing.
        switch (currentState) {
            case 10:
                progress = 10;
                break;
            case 11:
                progress = 30;
                break;
            case 12:
                progress = 40;
                break;
            case 13:
                progress = 50;
                break;
            case 14:
                progress = 60;
                break;
            case 15:
                progress = 80;
                break;
            case 16:
                progress = 95;
                break;
            default:
                // States above 16 map to 80, which handlerMessage drops if a higher value was
                // already posted.
                if (currentState > 16) {
                    progress = 80;
                }
        }
        if (progress != 0) {
            handlerMessage(10001, progress);//读卡进度
        }
    }

    @Override
    public byte[] transmitCard(byte[] msg) {
        byte[] aps = null;
        try {
            aps = readerDriver.transmitApdu(msg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return aps;
    }

    @Override
    public boolean tryAgain(int remainingCount) {
        // True once at most four attempts remain.
        return remainingCount <= 4;
    }

    /**
     * Returns -4 when not connected, 2 when power-on fails, and 0 if an exception is thrown. The
     * finally closes the reader, also after the early return of 2.
     */
    public int writeIMSI(String imsi) {
        int writeCardcode = 0;
        try {
            if (!mIsReaderConnected) {
                writeCardcode = -4;
            } else {
                //如果上点失败
                if (cardPowerOn() == false) {
                    return 2;
                }
                CardOperations cardOperations = new CardOperations(this);
                writeCardcode = cardOperations.writeImsi(imsi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return writeCardcode;
    }

    /**
     * Same codes as writeIMSI but leaves the reader open, so writeSimCard can write the message
     * number next on the same connection.
     */
    private int writeIMSItoUnicom(String imsi) {
        int writeCardcode = 0;
        try {
            if (!mIsReaderConnected) {
                writeCardcode = -4;
            } else {
                //如果上点失败
                if (cardPowerOn() == false) {
                    return 2;
                }
                CardOperations cardOperations = new CardOperations(this);
                writeCardcode = cardOperations.writeImsi(imsi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return writeCardcode;
    }

    /**
     * Same codes as writeIMSI and closes the reader in finally.
     */
    public int writeMSGNumber(String msgNumber, byte serviceCenterLen) {
        int writeCardcode = 0;
        try {
            if (!mIsReaderConnected) {
                writeCardcode = -4;
            } else {
                //如果上点失败
                if (cardPowerOn() == false) {
                    return 2;
                }
                CardOperations cardOperations = new CardOperations(this);
                writeCardcode = cardOperations.writeSmsCenterNumber(msgNumber, serviceCenterLen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return writeCardcode;
    }

    public String writeMobileCard(String apdu) {
        String result;
        // Returns "-2" on power-on failure and powers off without closing.
        if (!mIsReaderConnected) {
            result = ICCardInfo.RES_CARD_NO_DERVICE;
        } else {
            //如果上点失败 直接返回
            if (cardPowerOn() == false) {
                return "-2";
            }
            CardOperations cardOperations = new CardOperations(this);
            result = cardOperations.writeApdu(apdu);
            cardPowerOff();
        }
        return result;
    }

    public String writeMobileCardGuizhou(String apdu) {
        String result;
        if (!mIsReaderConnected) {
            result = ICCardInfo.RES_CARD_NO_DERVICE;
        } else {
            //如果上点失败 直接返回
            if (cardPowerOn() == false) {
                return "-2";
            }
            CardOperations cardOperations = new CardOperations(this);
            result = cardOperations.writeMobileCardGuizhou(apdu);
            cardPowerOff();
        }
        return result;
    }

    public String writeMobileCardSicuan(String apdu) {
        String result;
        if (!mIsReaderConnected) {
            result = ICCardInfo.RES_CARD_NO_DERVICE;
        } else {
            //如果上点失败 直接返回
            if (cardPowerOn() == false) {
                return "-2";
            }
            CardOperations cardOperations = new CardOperations(this);
            result = cardOperations.writeMobileCardSicuan(apdu);
            cardPowerOff();
        }
        return result;
    }

    /**
     * Returns the no-device code, the failed code on power-on failure, or "-3" on any exception.
     * The reader is closed in finally.
     */
    public String writeScaleCard(String serial, String cardNoOfIMSI, String IMSI, String desKeyType) {
        String result = "";
        try {
            if (!mIsReaderConnected) {
                // 写卡器未连接
                result = ICCardInfo.RES_CARD_NO_DERVICE;
            } else {
                //如果上点失败
                if (cardPowerOn() == false) {
                    result = ICCardInfo.RES_CARD_FAILED;
                } else {
                    CardOperations cardOperations = new CardOperations(this);
                    String returnString = cardOperations.writeScaleCard(serial, cardNoOfIMSI, IMSI, desKeyType);
                    Logger2.debug("DEBUG", "" + returnString);
                    // "0" passes through; otherwise the second "||" field is returned, so
                    // "1||E01||x" gives "E01". A reply with no second field throws and becomes
                    // "-3".
                    result = "0".equals(returnString) ? "0" : returnString.split("\\|\\|")[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "-3";
        } finally {
            closedReader();
        }
        return result;
    }

    @Override
    public boolean writeSimCard(String imsi, String msgNumber) {
        // Each step must return 1; a failed IMSI write stops before the message number is written.
        int resultImsi = writeIMSItoUnicom(imsi);
        if (resultImsi != 1) {
            //通信失败 写入IMSI 失败
            return false;
        }
        int resultMsg = writeMSGNumber(msgNumber, (byte) 0);
        if (resultMsg != 1) {
            //通信失败 写入短信中心和短信号码失败
            return false;
        }
        return true;
    }

}
