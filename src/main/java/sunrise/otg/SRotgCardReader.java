/*
 * Drives an identity-card and SIM/contact-card reader that is reached either over a serial port or
 * over USB OTG, choosing one transport at construction and sending every card operation to it.
 * Identity reads go through readCard, which either lets the transport read with a timeout or, when
 * the reader name passes isIntegrated, sends two commands itself and parses the reply in
 * readIDByIntegrated. Results and errors reach the caller as Handler messages through idInfo and
 * handlerError, and stateChanged turns reader states into progress messages. SIM operations power
 * the card on, run a CardOperations object that sends APDUs back through transmitCard, then power
 * the card off or close the reader. A static background thread registers the reader and
 * re-authenticates until stopInitThread clears it; operations that call closedReader leave
 * mIsReaderConnected false, so connection-checked methods fail until registerOTGCard succeeds
 * again.
 */
package sunrise.otg;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.renletro.icardreader.tools.IData;
import com.renletro.cu.ApduCommand;
import com.renletro.cv.ByteUtil;
import com.renletro.cv.IdInfoParser;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.CardOperations;
import com.renletro.icardreader.tools.CardReader;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.icardreader.tools.IdCardDataUtil;
import com.renletro.reader.AuthHelper;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.IdCardDriver;
import com.renletro.reader.IdInfoListener;
import com.renletro.reader.Logger2;
import com.renletro.reader.OtgReader;
import com.renletro.reader.PrefUtil;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.ReaderManager;
import com.renletro.reader.ReaderStateListener;
import com.renletro.reader.CardTransport;
import com.renletro.reader.ServerAddress;
import com.renletro.reader.ServerConfig;
import com.renletro.reader.DeviceHelper;
import com.renletro.reader.StringUtil2;
import com.renletro.reader.serialport.SerialPortReader;
import com.renletro.reader.update.IUpdateProgressListener;
import com.zkteco.android.IDReader.WLTService;
import sunrise.DeviceInfo2;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;

public class SRotgCardReader implements CardReader, IdInfoListener, ReaderStateListener, CardTransport, ISRotgCardReader {

    private static final String TAG = "SRotgCardReader";
    /**
     * Serial driver, built only when the serial probe in initReader succeeds; otherwise it stays
     * null and otgReader is used instead.
     */
    private IdCardDriver readerDriver;
    private Handler mHandler;
    private Context mContext;
    /**
     * Highest reader state seen in the current read; readCard resets it to 0 and stateChanged only
     * raises it, so connectStatus reports false until a read has reached some state.
     */
    private int nowState;
    /**
     * Static, so only one registration/authentication thread exists per process; its loop keeps
     * running only while this field still points to it.
     */
    private static volatile Thread initThread = null;
    private static final Object INIT_THREAD_LOCK = new Object();
    /**
     * Set for the duration of readCard so the background thread skips authentication while a read
     * is in progress.
     */
    private static boolean isReadingID = false;
    private OtgReader otgReader;
    private boolean mIsReaderConnected;
    /**
     * Shared reader configuration (credentials, server list, read mode, reader name); the reader
     * name stored here by registration is what isIntegrated inspects.
     */
    private ReaderConfig mManagerInfo;
    /**
     * Last code passed to handlerError; the synchronous read methods fall back to it, or to -99
     * while it is still 0.
     */
    private int mErrorCode;
    private Map<Integer, String> errorMap = null;
    /**
     * Sixteen zero bytes until getDeviceInfo manages to read a serial number.
     */
    private byte[] readerId = new byte[16];
    private String server_ip;
    private int server_port;
    private String hardwareVersion = "";
    /**
     * Result of the current identity read; it is replaced at the start of every read and filled by
     * the listener callbacks idImage, idInfoText and idInfo.
     */
    private IdentityCardZ info;
    private String idCode = "";
    private String idName = "";
    private boolean isSerialPort = false;
    private long mTimeOut = 30 * 1000;// 读卡超时时间 30s
    /**
     * Last progress percentage sent; -1 before each read so the first progress message always
     * passes the check in handlerMessage.
     */
    private int progressTemp = -1;
    private SerialPortReader serialPortReader = new SerialPortReader();

    /**
     * Reuses the configuration held by ReaderManager when there is one, stamps it with this app's
     * package name as serial number, a device challenge and the context, then initialises
     * ReaderManager and picks a transport. Registration itself is left to the background thread
     * started by initReader, or to registerOTGCard.
     */
    public SRotgCardReader(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;

        mManagerInfo = ReaderManager.getInstance().getConfig();

        if (mManagerInfo == null) {
            mManagerInfo = new ReaderConfig();
        }

        mManagerInfo.setSerialNumber(getAppId());
        mManagerInfo.setChallenge(DeviceHelper.INSTANCE.getChallenge(mContext));
        mManagerInfo.setContext(mContext);

        ReaderManager.init(mContext);
        initReader();
    }

    /**
     * Records the code and posts a Handler message whose what, arg1 and arg2 all equal the code
     * and whose obj is the text from the error map. The post sits in finally, so it is sent even
     * if the map lookup throws, and the text is then empty.
     */
    private void handlerError(int error) {
        String msg = "";

        try {
            mErrorCode = error;

            msg = errorMap.get(error);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mHandler != null) {
                mHandler.obtainMessage(error, error, error, msg).sendToTarget();
            }

            Logger2.logWarn("读身份证失败: " + error);
        }
    }

    /**
     * Posts what=arg1=arg2=which with obj. For progress messages (which 10001) a percentage not
     * above the last one is dropped: with progressTemp at 40, a repeated 40 is discarded and 50 is
     * sent.
     */
    private void handlerMessage(int which, Object obj) {
        if (mHandler != null) {
            if (which == 10001) {
                if ((int) obj <= progressTemp) {
                    return;
                }

                progressTemp = (int) obj;
            }

            mHandler.obtainMessage(which, which, which, obj).sendToTarget();
        }
    }

    /**
     * 初始化错误映射
     */
    private void initErrorMap() {
        errorMap = DeviceHelper.getErrorMap();
    }

    /**
     * Probes for a serial module unless an earlier OTG registration saved the "usb" preference as
     * true. A successful probe builds the serial driver; otherwise the OTG reader is built, so
     * exactly one of readerDriver and otgReader is non-null afterwards.
     */
    private void initReader() {

        boolean rs = false;
        if (!PrefUtil.getBoolean(mContext, "usb")) {
            rs = serialPortReader.findMyMoudle(mContext);
        }

        if (rs) {
            isSerialPort = true;
            readerDriver = new IdCardDriver(mContext, this, this, this, mManagerInfo, serialPortReader);
        } else {
            otgReader = new OtgReader(mContext, this, this, this, mManagerInfo);
        }

        // The error map is set up for every reader type; region and authentication thread only for
        // the OTG reader type.
        initErrorMap();
        if ((CommonUtil.getInstance().getReaderType() != ReaderType.OTG)) return;

        mManagerInfo.setRegion(DeviceHelper.INSTANCE.getRegionCode(mContext));

        // 注册读头
        if (initThread == null) {
            // The thread is created only when none is registered, so a later instance does not
            // start another one; the running thread keeps working with the fields of the instance
            // that created it.
            initThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Registration runs once, on this thread, before the first authentication
                    // pass.
                    mIsReaderConnected = registerOTGCardTemp();

                    // Runs while the shared field holds this thread: stopInitThread() clears it
                    // and wakes the thread, and a later reader's thread replaces it. Since
                    // initThread is static, only one such thread runs per process.
                    while (initThread == Thread.currentThread()) {
                        if (!isReadingID) {
                            mManagerInfo.setReadMode(2);
                            mManagerInfo.setFirmwareVersion("");

                            // Authentication is forced on every pass; passes after the first come
                            // only after the wait below ends.
                            AuthHelper.INSTANCE.forceAuth = true;
                            int authRes = AuthHelper.INSTANCE.authenticate(mManagerInfo);
                            if (authRes != 0)
                                Logger2.logWarn(TAG, "authRes err: " + authRes);
                        }

                        synchronized (INIT_THREAD_LOCK) {
                            try {
                                // 23 * 60 * 60 * 1000 = 82,800,000 ms, which fits in an int. A
                                // notify from stopInitThread ends the wait early; an interrupt is
                                // swallowed, so only the loop condition ends the thread.
                                INIT_THREAD_LOCK.wait(23 * 60 * 60 * 1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }// while

                }
            });

            initThread.start();
        }
    }

    /**
     * Decides from the registered reader name whether the integrated two-command read is used.
     * Characters 3 to 6 must parse to a year of at least 2019, and the fifth character from the
     * end must be a digit of at least 5; any parse failure is caught and gives false. For
     * "XYZ2020A7BCDE" (13 characters) the year is 2020 and index 8 is '7', so the result is true;
     * an empty name or one under 5 characters gives false.
     */
    private boolean isIntegrated() {
        boolean rs = false;

        try {
            String readerName = mManagerInfo.getUserName();
            if (StringUtil2.isEmpty(readerName) || readerName.length() < 5) {
                return rs;
            }

            Logger2.logInfo(readerName);
            String year = readerName.substring(3, 7);
            if (StringUtil2.isEmpty(year)) {
                return false;
            }

            if (Integer.parseInt(year) < 2019) {
                return false;
            }

            char[] nameChars = readerName.toCharArray();
            int digit = Integer.parseInt(String.valueOf(nameChars[readerName.length() - 5]));
            if (digit < 5) {
                return false;
            }

            rs = true;
        } catch (Exception e) {
            Logger2.logError(TAG, "isIntegrated err", e);
        }

        return rs;
    }

    /**
     * Runs one identity read with a timeout in milliseconds and reports failures through
     * handlerError; success is reported by the listener calling idInfo, or by readIDByIntegrated.
     * Reader types other than OTG and SERIAL_PORT fail at once with -100.
     */
    private void readCard(long timeout) {
        isReadingID = true;
        progressTemp = -1;

        if ((CommonUtil.getInstance().getReaderType() != ReaderType.OTG) && CommonUtil.getInstance().getReaderType() != ReaderType.SERIAL_PORT) {
            handlerError(-100);
            return;
        }
        CommonUtil.getInstance().setFileLog(false);

        Logger2.logInfo("readCard:" + timeout);
        // A fresh result object for each read, so callbacks from this read never update the
        // previous result.
        info = new IdentityCardZ();
        try {
            int result = 0;
            mManagerInfo.setReadMode(2);
            // Reset so that stateChanged progress starts again from the lowest state.
            nowState = 0;
            if (isSerialPort) {
                result = readerDriver.readWithTimeout(timeout);
            } else {
                if (isIntegrated()) {
                    readIDByIntegrated();
                    result = info.resCode;
                } else {
                    result = otgReader.readIdWithTimeout(timeout);

                    // For these two OTG results the reader is power-cycled through a sysfs
                    // control: disable, wait 500 ms, enable, wait 1500 ms. mIsReaderConnected is
                    // cleared first so the next registerOTGCard registers again; failures of the
                    // shell commands are only logged.
                    if (result == -10104 || result == -10113) {
                        mIsReaderConnected = false;
                        Logger2.logInfo(TAG, "(telpo)执行硬重启-start");
                        try {
                            Runtime.getRuntime().exec(new String[]{"sh", "-c", "echo disable > /sys/class/gpio-ctrl/print_pow/ctrl"}).waitFor();
                            Thread.sleep(500);
                            Runtime.getRuntime().exec(new String[]{"sh", "-c", "echo enable > /sys/class/gpio-ctrl/print_pow/ctrl"}).waitFor();
                            Thread.sleep(1500);
                        } catch (Exception e) {
                            Logger2.logError(TAG, e);
                        }

                        Logger2.logInfo(TAG, "(telpo)执行硬重启-end");
                    }
                }
            }

            if (result != 0) {
                handlerError(result);
                // resCode is set after the error message is posted, so readCardSync and
                // readIDCardByJsonSync see the failure code in info.
                info.resCode = result;
            }

        } catch (Exception e) {
            Logger2.logError(TAG, "readCard err", e);
            handlerError(-99);
            info.resCode = -99;
        } finally {
            // Cleared in finally so background authentication resumes even after an exception.
            isReadingID = false;
        }
    }

    /**
     * Reads an identity card by sending command 0x93 and then 0x95 over the active transport,
     * checking that each reply has data, status 0 and an echoed command byte. The result code goes
     * into info.resCode: -10131/-10133/-10132 when the first reply is missing, has a bad status or
     * has the wrong command; -10134/-10136/-10135 for the same cases on the second; -99 on any
     * exception; 0 when both succeed. The finally block stores the full JSON or {"result": code}
     * as the last ID info, then idInfo posts the message.
     */
    private IdentityCardZ readIDByIntegrated() {
        CommonUtil.getInstance().setFileLog(false);

        ApduCommand cmd = null;
        if (isSerialPort) {
            cmd = readerDriver.sendCommand(new ApduCommand().setCommand((byte) 0x93).setStatus((byte) 0x00));
        } else {
            cmd = otgReader.sendPackage(new ApduCommand().setCommand((byte) 0x93).setStatus((byte) 0x00));
        }
        // Replaced after the command so the reply is parsed into a clean object; the object
        // created by readCard is superseded.
        info = new IdentityCardZ();

        try {
            if (cmd != null && cmd.getData() != null) {

                if (cmd.getStatus() != 0) {
                    info.resCode = -10133;
                } else if (cmd.getCommand() != (byte) 0x93) {
                    info.resCode = -10132;
                } else {
                    byte[] data = cmd.getData();

                    byte[] textBlock = new byte[256];

                    // The reply data holds a 256-byte text block at offset 14 and a 1024-byte
                    // photo block right after it at offset 270. Data shorter than 1294 bytes makes
                    // a copy throw, and the result becomes -99.
                    System.arraycopy(data, 14, textBlock, 0, 256);

                    // Two bytes at offset 248 of the text block select the parser: "I", "J", or
                    // anything else for the default parser.
                    String type = IdentityCardZ.extract(textBlock, 248, 2);

                    try {
                        info.originalString = IData.encode(data);
                    } catch (Exception e) {
                        Logger2.logError("originalString e", e);
                    }

                    // For "I" the Chinese and English names and the nationality are filled, rather
                    // than name and address.
                    if (type != null && type.equals("I")) {
                        Map<String, String> info2 = IdentityCardZ.extractFPRIDInfo(textBlock, null);

                        info.originalBytes = textBlock;

                        info.idType = "I";
                        info.chineseName = info2.get("ID_CHINESE_NAME");
                        info.englishName = info2.get("ID_NAME");
                        info.authorityCode = info2.get("ID_ASSIGN_ORG");
                        info.birth = info2.get("ID_BIRTHDAY");
                        info.birthPrim = info.formatBirth(info2.get("ID_BIRTHDAY"));
                        info.cardNo = info2.get("ID_NUMBER");
                        info.nationality = info2.get("ID_NATION_NAME");
                        info.gender = info2.get("ID_GENDER_NAME");
                        info.issuanceDate = info2.get("ID_VALID_FROM");
                        info.expiryDate = info2.get("ID_VALID_TO");
                    } else if (type != null && type.equals("J")) {
                        Map<String, String> info2 = IdentityCardZ.extractGATIDInfo(textBlock, null);

                        info.originalString = IData.encode(data);
                        info.originalBytes = textBlock;

                        info.idType = "J";
                        info.CertType = "J";
                        info.name = info2.get("ID_NAME");
                        info.address = info2.get("ID_ADDRESS");
                        info.authority = info2.get("ID_ASSIGN_ORG");
                        info.birth = info2.get("ID_BIRTHDAY");
                        info.birthPrim = info.formatBirth(info2.get("ID_BIRTHDAY"));
                        info.cardNo = info2.get("ID_NUMBER");
                        info.PassCardNo = info2.get("ID_ACESSNUM");
                        info.PassNu = info2.get("ID_SIGNNUM");
                        info.period = info2.get("ID_VALID_FROM") + "-" + info2.get("ID_VALID_TO");
                        info.periodPrim = info.formatPeriod(info2.get("ID_VALID_FROM"), info2.get("ID_VALID_TO"));
                        info.gender = info2.get("ID_GENDER_NAME");
                        info.periodStart = info2.get("ID_VALID_FROM");
                        info.periodEnd = info2.get("ID_VALID_TO");
                    } else {// other card types
                        Map<String, String> info2 = IdInfoParser.parse(textBlock, null);

                        info.originalBytes = textBlock;

                        info.name = info2.get("ID_NAME");
                        info.address = info2.get("ID_ADDRESS");
                        info.authority = info2.get("ID_ASSIGN_ORG");
                        info.birth = info2.get("ID_BIRTHDAY");
                        info.birthPrim = info.formatBirth(info2.get("ID_BIRTHDAY"));
                        info.cardNo = info2.get("ID_NUMBER");
                        info.ethnicity = info2.get("ID_NATION_NAME");
                        info.period = info2.get("ID_VALID_FROM") + "-" + info2.get("ID_VALID_TO");
                        info.periodPrim = info.formatPeriod(info2.get("ID_VALID_FROM"), info2.get("ID_VALID_TO"));
                        info.gender = info2.get("ID_GENDER_NAME");
                        info.periodStart = info2.get("ID_VALID_FROM");
                        info.periodEnd = info2.get("ID_VALID_TO");
                    }

                    // 处理图片
                    byte[] wlt = new byte[1024];
                    System.arraycopy(data, 270, wlt, 0, 1024);

                    byte[] image = new byte[38556];
                    // The photo block is decoded into a 38556-byte buffer that becomes the avatar.
                    WLTService.wlt2Bmp(wlt, image);
                    info.avatar = image;

                    //读防伪码
                    if (isSerialPort) {
                        cmd = readerDriver.sendCommand(new ApduCommand().setCommand((byte) 0x95).setStatus((byte) 0x00));
                    } else {
                        cmd = otgReader.sendPackage(new ApduCommand().setCommand((byte) 0x95).setStatus((byte) 0x00));
                    }
                    if (cmd != null && cmd.getData() != null) {
                        if (cmd.getStatus() != 0) {
                            info.resCode = -10136;
                        } else if (cmd.getCommand() != (byte) 0x95) {
                            info.resCode = -10135;
                        } else {
                            // Only a good second reply sets resCode to 0, so a card whose text
                            // parsed is still reported as failed when this step fails.
                            info.resCode = 0;
                            String dnHex = ByteUtil.toHexString(cmd.getData(), 0, 0, cmd.getData().length);
                            if (!StringUtil2.isEmpty(dnHex)) {
                                // The last four hex digits (two bytes) are dropped: a 10-byte
                                // reply gives 20 hex digits, of which 16 become info.dn.
                                dnHex = dnHex.substring(0, dnHex.length() - 4);
                                info.dn = dnHex;
                            }
                        }
                    } else {
                        info.resCode = -10134;
                    }
                }
            } else {
                info.resCode = -10131;
            }
        } catch (Exception e) {
            Logger2.logError(TAG, "readIDByIntegrated e", e);
            info.resCode = -99;
        } finally {

            if (info.resCode == 0) {
                String jsonString = IdCardDataUtil.toJson(info);
                setMsgIDInfo(jsonString);
            } else {
                try {
                    setMsgIDInfo(new JSONObject().put("result", info.resCode).toString());
                } catch (JSONException e) {
                }
            }
        }

        // idInfo also makes this object the current result and posts the success or error message.
        idInfo(info);

        return info;
    }

    /**
     * Opens the serial driver or powers on the OTG reader, where a 0 result means success. On
     * success it stores the reader name in the configuration, where isIntegrated reads it, and
     * caches the hardware version; failures to fetch either are only logged. Synchronized so the
     * background thread and caller threads cannot register on the same instance at the same time.
     */
    private synchronized boolean registerOTGCardTemp() {
        Logger2.logInfo(TAG, "registerOTGCard");
        boolean isRegister = true;
        if (isSerialPort) {
            isRegister = readerDriver.openReader("", 0) == 0;

            if (isRegister) {
                try {
                    String readerName = readerDriver.getReaderName();
                    mManagerInfo.setUserName(readerName);
                } catch (Exception e) {
                    Logger2.logWarn(TAG, "get reader sn err");
                }

                try {
                    hardwareVersion = readerDriver.getReaderSerial();
                    Logger2.logInfo(TAG, "hardwareVersion:" + (StringUtil2.isEmpty(hardwareVersion) ? "" : hardwareVersion));
                } catch (Exception e) {
                    Logger2.logWarn(TAG, "get reader hardwareVersion err");
                }
            }
        } else {

            isRegister = otgReader.powerOnReader() == 0;
            if (isRegister) {
                // Remembering a working USB reader makes later initReader calls skip the serial
                // probe.
                PrefUtil.putBoolean(mContext, "usb", isRegister);
                try {
                    String readerName = otgReader.getReaderName();
                    mManagerInfo.setUserName(readerName);
                } catch (Exception e) {
                    Logger2.logWarn(TAG, "get reader sn err");
                }

                try {
                    hardwareVersion = otgReader.readVersion();
                    Logger2.logInfo(TAG, "hardwareVersion:" + (StringUtil2.isEmpty(hardwareVersion) ? "" : hardwareVersion));
                } catch (Exception e) {
                    Logger2.logWarn(TAG, "get reader hardwareVersion err");
                }
            }
        }

        mIsReaderConnected = isRegister;

        Logger2.logInfo("OTG注册结果:" + isRegister);

        return isRegister;
    }

    /**
     * Stores the last ID result text on the active transport object; getMsgIDInfo reads it back
     * from there.
     */
    private void setMsgIDInfo(String msgIDInfo) {

        if (isSerialPort) {
            readerDriver.setSerialId(msgIDInfo);
        } else {
            otgReader.setLastIdInfo(msgIDInfo);
        }
    }

    /**
     * Clears the shared field before waking the thread, so the woken loop sees it is no longer the
     * registered thread and exits. The interrupt and the notify together end a wait in progress;
     * when no thread is registered nothing happens.
     */
    public static void stopInitThread() {
        if (initThread != null) {
            Thread thread = initThread;
            initThread = null;
            thread.interrupt();

            synchronized (INIT_THREAD_LOCK) {
                INIT_THREAD_LOCK.notify();
            }
        }
    }

    /**
     * Same as writeIMSI but leaves the reader open, which lets writeSimCard write the
     * message-centre number afterwards. Returns -4 when not connected, 2 when the card does not
     * power on, the CardOperations result otherwise, and 0 after an exception.
     */
    private int writeIMSItoUnicom(String imsi) {

        try {
            if (!mIsReaderConnected) {
                return -4;
            }

            boolean isPowerOn = cardPowerOn();

            if (!isPowerOn) {
                return 2;
            }

            CardOperations ops = new CardOperations(this);

            return ops.writeImsi(imsi);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /*
     * 返回SIM卡的ATR（16进制字符串）
     *
     * -2 - 没有找到SIM卡或者读取失败
     */
    public String GetSIMATR() {
        // Registers first if needed and returns the no-device code when that fails, then returns
        // the card's ATR as hex and powers the card off again. The serial path returns "-2" for a
        // null ATR, and either path returns "-2" after an IOException.
        String ATRStr = "";
        int iVal = 0;
        if (!registerOTGCard()) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }
        byte[] ATRByte;

        try {
            if (isSerialPort) {
                ATRByte = readerDriver.powerOnOtg();
                ATRStr = ATRByte == null ? "-2" : ByteUtil.toHexString(ATRByte, 0, 0, ATRByte.length);
                readerDriver.powerOffOtg();
            } else {
                ATRByte = otgReader.powerOnCard();
                ATRStr = ByteUtil.toHexString(ATRByte, 0, 0, ATRByte.length);
                otgReader.powerOffCard();
            }
        } catch (IOException e) {
            e.printStackTrace();
            iVal = -2;
            ATRStr = iVal + "";
            return ATRStr;
        }
        return ATRStr;
    }

    /**
     * Powers down the card on the active transport; an IOException is ignored.
     */
    @Override
    public void cardPowerOff() {
        try {
            if (isSerialPort) {
                readerDriver.powerOffOtg();
            } else {
                otgReader.powerOffCard();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Called before each CardOperations run; true when the transport returns an ATR, false on null
     * or an IOException.
     */
    @Override
    public boolean cardPowerOn() {

        try {
            if (isSerialPort) {
                return readerDriver.powerOnOtg() != null;
            } else {
                return otgReader.powerOnCard() != null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the ATR as hex, or "" when power-on fails or yields nothing, because every exception
     * is caught.
     */
    public String cardPowerOnWithATR() {

        String atr = "";

        try {
            byte[] arr;
            if (isSerialPort) {
                arr = readerDriver.powerOnOtg();
            } else {
                arr = otgReader.powerOnCard();
            }
            atr = ByteUtil.toHexString(arr, 0, 0, arr.length);
        } catch (Exception e) {

        }

        return atr;
    }

    /**
     * Switches to the contactless slot and classifies its ATR: 1 when it is longer than four hex
     * digits and starts with "3B", 0 when it is longer but starts otherwise, -1 when it is absent
     * or too short. On OTG an empty hardware version triggers a fresh registration; if that fails
     * the method waits 500 ms and returns -2.
     */
    public int checkNotContactCardType() {

        int rs = 0;
        String atr = null;

        if (isSerialPort) {
            readerDriver.setSlotType(ICCardType.NFC_SLOT);
            byte[] arr = null;
            try {
                arr = readerDriver.powerOnOtg();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (arr != null) {
                atr = ByteUtil.toHexString(arr, 0, 0, arr.length);
            }
        } else {
            if (getHardwareVersion().isEmpty()) {
                if (!registerOTGCardTemp()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    return -2;
                }
            }

            try {
                configICCardType(ICCardType.NFC_SLOT);

                atr = cardPowerOnWithATR();
            } catch (Exception e) {
            }
        }

        if (atr != null && atr.length() > 4) {
            if (atr.startsWith("3B")) {
                rs = 1;
            } else {
                rs = 0;
            }
        } else {
            rs = -1;
        }

        return rs;
    }

    /**
     * Closes the serial driver or disconnects the OTG reader, and marks the reader disconnected
     * even when that throws, so connection-checked methods return the no-device code until
     * registerOTGCard succeeds.
     */
    public void closedReader() {
        try {
            if (isSerialPort) {
                readerDriver.close();
            } else {
                otgReader.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mIsReaderConnected = false;
    }

    /**
     * Sets the slot on the OTG reader only.
     */
    public void configICCardType(com.renletro.icardreader.tools.ICCardType type) {

        otgReader.setSlotType(type);
    }

    /**
     * True only when the reader is registered and the latest read has reported some state. After
     * construction and at the start of each read nowState is 0, so the result is false then even
     * with a registered reader.
     */
    public boolean connectStatus() {
        boolean rs = mIsReaderConnected;

        if (rs && nowState == 0) {
            rs = false;
        }

        return rs;
    }

    /**
     * Passing false clears the automatic server with host null and port 0; passing true sets the
     * fixed decode server.
     */
    public void enableAutoServer(boolean using) {
        ServerConfig config = ServerConfig.getInstance();

        if (!using) {
            config.setServer(null, 0);
        } else {
            config.setServer("decode.vendor.example", 6100);
        }
    }

    public String getAPIVersion() {
        return mManagerInfo.getApiVersion();
    }

    /**
     * 得到应用id
     */
    public String getAppId() {
        // Looks the package up through PackageManager; returns null if the lookup throws
        // NameNotFoundException.
        String packName = mContext.getPackageName();
        String appId = null;
        try {
            appId = mContext.getPackageManager().getApplicationInfo(packName, 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appId;
    }

    public String getDeviceId() {
        return DeviceHelper.getDeviceId(mContext);
    }

    /**
     * Reads the reader serial number as bytes into readerId. After an IOException the previous
     * readerId is reported, which is 16 zero bytes at first; deviceType is always 3.
     */
    public DeviceInfo2 getDeviceInfo() {
        Logger2.logInfo("getDeviceInfo");
        DeviceInfo2 deviceInfo = new DeviceInfo2();
        try {
            if (isSerialPort) {
                readerId = readerDriver.readCardId().getBytes();
            } else {
                readerId = otgReader.readSerialNumber().getBytes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        deviceInfo.deviceId = readerId;
        deviceInfo.deviceType = 3;

        return deviceInfo;
    }

    /**
     * Returns "" on any exception; checkNotContactCardType treats "" as not registered.
     */
    public String getHardwareVersion() {
        try {
            if (isSerialPort) {
                return readerDriver.getReaderSerial();
            } else {
                return otgReader.readVersion();
            }
        } catch (Exception e) {
        }

        return "";
    }

    public String getIDSerialNumber() {
        return mManagerInfo.getCountry();
    }

    /**
     * 返回最近一次保存的身份证信息。
     */
    public String getMsgIDInfo() {
        String rs = "";
        if (isSerialPort) {
            rs = readerDriver.getSerialId();
        } else {
            rs = otgReader.getLastIdInfo();
        }

        return rs;
    }

    /**
     * 获取读头电量值
     *
     * @return 电量值，失败返回-1.0
     */
    public double getPowerValue() {
        // Uses the OTG reader only.
        try {
            return otgReader.getBatteryVoltage();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1.0;
    }

    public String getSN() {
        try {
            if (isSerialPort) {
                return readerDriver.readCardId();
            } else {
                return otgReader.readSerialNumber();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getSoftVersion() {
        return mManagerInfo.getSdkVersion();
    }

    /**
     * Listener callback that fills the avatar of the current read's result, which readCard creates
     * before the read.
     */
    @Override
    public void idImage(byte[] image) {
        info.avatar = image;
    }

    /**
     * Listener callback and the last step of readIDByIntegrated: it replaces the current result
     * and, on resCode 0, keeps the card number and name and posts message 0. That message carries
     * the result object, or in JSON mode the JSON stored by setMsgIDInfo; any other code goes to
     * handlerError.
     */
    @Override
    public void idInfo(IdentityCardZ idCardZ) {
        info = idCardZ;
        if (idCardZ.resCode == 0) {
            idCode = info.cardNo;
            idName = info.name;
            if (mHandler != null) {
                Object obj = info;

                if (CommonUtil.getInstance().isReturnJSON()) {
                    obj = getMsgIDInfo();
                }

                mHandler.obtainMessage(0, 0, 0, obj).sendToTarget();
            }
        } else {
            handlerError(info.resCode);
        }
    }

    /**
     * Listener callback storing the raw text bytes and their IData encoding in the current result.
     */
    @Override
    public void idInfoText(byte[] idCardText) {
        info.originalBytes = idCardText;
        info.originalString = IData.encode(idCardText);
    }

    /**
     * 服务端解码开关，参数当前未使用，始终设置为false
     */
    public void isAutoDServer(boolean disabled) {
        mManagerInfo.setEnabled(false);
    }

    /**
     * Returns the OTG reader's card-present check; an IOException propagates to the caller.
     */
    public boolean isOldMoudle() throws IOException {
        return otgReader.isCardPresent();
    }

    public void onNetDelayChange(long delay) {

    }

    /**
     * Sends command 0x90. A reply of at least 7 bytes with status 0 triggers command 0x91 on the
     * same object and returns true whatever the 0x91 reply is. Status 1, short or missing replies
     * and exceptions return false, the last three with a log line.
     */
    public boolean openID() {

        ApduCommand cmd = null;
        boolean rs = false;

        cmd = new ApduCommand().setCommand((byte) 0x90).setStatus((byte) 0);

        try {
            cmd = otgReader.sendPackage(cmd);
        } catch (Exception e1) {
            Logger2.logError(TAG, "openid exc", e1);
        }

        try {
            if (cmd != null) {
                if (cmd.getBytes().length >= 7) {
                    if (cmd.getStatus() == 0) {

                        cmd.setCommand((byte) 0x91).setStatus((byte) 0);
                        otgReader.sendPackage(cmd);
                        rs = true;
                    } else if (cmd.getStatus() == 1) {
                        rs = false;
                    } else {
                        Logger2.logWarn(TAG, "openid status error: " + ByteUtil.toHexString(cmd.getBytes(), 0, 0, cmd.getBytes().length));
                    }
                } else {
                    Logger2.logWarn(TAG, "openid error length : " + ByteUtil.toHexString(cmd.getBytes(), 0, 0, cmd.getBytes().length));
                }
            } else {
                Logger2.logWarn(TAG, "openid null");
            }
        } catch (Exception e) {
            Logger2.logWarn(TAG, "openid Exception: " + e.getMessage());
        }

        return rs;
    }

    /**
     * Returns the no-device code when unregistered or when the card will not power on, the IMSI
     * otherwise, and "-1" after an exception. The finally block closes the reader on every path,
     * early returns included, so the reader must be registered again afterwards.
     */
    public String queryImsi() {
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            boolean isPowerOn = cardPowerOn();

            if (!isPowerOn) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            CardOperations ops = new CardOperations(this);

            return ops.readImsi();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }

        return "-1";
    }

    /**
     * 读取电话号码
     */
    public String queryPhoneNumber() {
        // Same flow and codes as queryImsi, returning the phone number; it also closes the reader
        // on every path.
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            boolean isPowerOn = cardPowerOn();

            if (!isPowerOn) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            CardOperations ops = new CardOperations(this);

            return ops.queryPhoneNumber();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return "-1";
    }

    /**
     * 注意：在调用此接口之前，需要先调用connectStatus接口，判断手机是否已经连接有效的读卡器。
     */
    public String queryUsimNo() {
        // Same flow and codes as queryImsi, returning the ICCID, and it closes the reader on every
        // path.
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            boolean isPowerOn = cardPowerOn();

            if (!isPowerOn) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            CardOperations ops = new CardOperations(this);

            return ops.readIccid();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }

        return "-1";

    }

    /**
     * Uses the 30000 ms default timeout.
     */
    @Override
    public void readCard() {
        readCard(mTimeOut);
    }

    /**
     * 读卡 timeout 单位秒
     *
     * @param timeout
     */
    public void readCard(int timeout) {
        // The seconds are multiplied in int before widening, so 20 gives 20000 ms.
        readCard((long) (timeout * 1000));
    }

    /**
     * 读取写卡设备上插的卡的相关信息，该接口返回的是一个ICCardInfo对象。
     * <p>
     * 该接口会阻塞调用者直到获取到结果，不要在主线程调用。
     *
     * @return ICCardInfo
     */
    public ICCardInfo readCardInfo() {
        // Powers the card on, reads IMSI and ICCID, and closes the reader on every path, so
        // readSimICCID also leaves the reader closed.
        ICCardInfo ic = new ICCardInfo();
        try {

            if (!mIsReaderConnected) {
                ic.retCode = ICCardInfo.RES_CARD_NO_DERVICE;
                return ic;
            }

            boolean isPowerOn = cardPowerOn();

            if (!isPowerOn) {
                ic.retCode = ICCardInfo.RES_CARD_FAILED;
                return ic;
            }

            CardOperations ops = new CardOperations(this);

            String imsi = ops.readImsi();
            String iccid = ops.readIccid();
            // "1" when the IMSI read returns "-1", otherwise "0"; retCode is success only when the
            // ICCID read does not return "-1".
            ic.CARDTYPE = ("-1".equalsIgnoreCase(imsi) ? "1" : "0");

            if ("-1".equalsIgnoreCase(iccid)) {
                ic.retCode = ICCardInfo.RES_CARD_FAILED;
                ic.ICCID = "";
            } else {
                ic.retCode = ICCardInfo.RES_CARD_SUCCESS;
                ic.ICCID = iccid;
            }
            return ic;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }

        ic.retCode = ICCardInfo.RES_CARD_FAILED;
        return ic;
    }

    @Override
    public IdentityCardZ readCardSync() {
        // Integrated readers return readIDByIntegrated's result directly. Otherwise a read counts
        // as successful only with resCode 0 and a photo, and any other outcome puts mErrorCode, or
        // -99 if it is 0, into resCode. mErrorCode is not reset between reads, so it can hold a
        // code from an earlier failure.
        if (isIntegrated()) {
            return readIDByIntegrated();
        }

        readCard();

        if (info.resCode == 0 && info.avatar != null) {
            return info;
        } else {
            if (mErrorCode == 0) {
                mErrorCode = -99;
            }

            info.resCode = mErrorCode;
            return info;
        }
    }

    /**
     * 读取写卡设备上插的卡的ICCID
     */
    public String readICCID() {

        // Unlike queryUsimNo this only powers the card off, so the reader stays registered; "-2"
        // when power-on fails.
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        boolean isPowerOn = cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }

        CardOperations ops = new CardOperations(this);
        String iccid = ops.readIccid();

        cardPowerOff();

        return iccid;

    }

    /**
     * 以JSON格式返回身份证信息，结果通过Handler异步返回。
     * <p>
     * 建议在子线程中调用。
     */
    public void readIDCardByJson() {
        Logger2.logInfo(TAG, "设备连接状态：" + mIsReaderConnected);

        // A disconnected reader gets one second to settle and one registration attempt; a failure
        // is reported as -10102 and no read happens.
        if (!mIsReaderConnected) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            if (!registerOTGCardTemp()) {
                handlerError(-10102);
                return;
            }
        }

        // JSON mode is a process-wide setting in CommonUtil and stays on for later success
        // messages from idInfo.
        CommonUtil.getInstance().setReturnJSON(true);

        if (isIntegrated()) {
            readIDByIntegrated();
        } else {
            readCard();
        }

        // 异步回调
    }

    /**
     * 同步读取身份证信息
     *
     * @return 身份证信息，json
     */
    public String readIDCardByJsonSync() {
        // Blocks for the read and returns the stored JSON on success. On failure it returns
        // {"result": code, "message": "code text"} built from the error map, for example "-99 "
        // followed by the mapped text, or "null" when the map has no entry. Unlike
        // readIDCardByJson it does not try to register first.
        String msg = "";

        CommonUtil.getInstance().setReturnJSON(true);

        if (isIntegrated()) {
            readIDByIntegrated();
        } else {
            readCard();
        }

        if (info.resCode == 0 && info.avatar != null) {
            msg = getMsgIDInfo();
        } else {
            if (mErrorCode == 0) {
                mErrorCode = -99;
            }

            info.resCode = mErrorCode;

            JSONObject object = new JSONObject();
            try {
                object.put("result", info.resCode);
                object.put("message", info.resCode + " " + errorMap.get(info.resCode));
                msg = object.toString();
            } catch (JSONException e) {
            }
        }

        return msg;
    }

    /**
     * 读取身份证DN码
     */
    public String readIDCardDN() {
        // Sends command 0x95 on the OTG reader only and needs a reply of at least 7 bytes with
        // status 0; it then drops the last four hex digits of the data, as readIDByIntegrated
        // does. Any other outcome, including an exception, returns "".
        String msg = "";

        try {
            ApduCommand cmd = otgReader.sendPackage(new ApduCommand().setCommand((byte) 0x95).setStatus((byte) 0));

            byte[] data = cmd.getBytes();
            if (cmd == null || cmd.getBytes() == null) {
                Logger2.logWarn(TAG, "readIDCardDN null");
                return msg;
            }
            if (data.length < 7) {
                Logger2.logWarn(TAG, "readIDCardDN error length : " + ByteUtil.toHexString(data, 0, 0, data.length));
                return msg;
            }

            if (cmd.getStatus() == 0) {
                msg = ByteUtil.toHexString(cmd.getData(), 0, 0, cmd.getData().length);
                if (!StringUtil2.isEmpty(msg)) {
                    msg = msg.substring(0, msg.length() - 4);
                }
            } else {
                Logger2.logWarn(TAG, "readIDCardDN status error: " + ByteUtil.toHexString(data, 0, 0, data.length));
                msg = "";
            }

        } catch (Exception e) {
            msg = "";
            Logger2.logWarn(TAG, "readIDCardDN Exception: " + e.getMessage());
        }

        return msg;
    }

    /**
     * "-2" when power-on fails; it powers the card off but keeps the reader registered.
     */
    public String readIMSI() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        boolean isPowerOn = cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }

        CardOperations ops = new CardOperations(this);
        String imsi = ops.readImsi();

        cardPowerOff();

        return imsi;
    }

    /**
     * On serial, powers the card on without checking mIsReaderConnected, sends the fixed APDU
     * FFCA000000 and strips a trailing "9000", so "04A1B2C39000" gives "04A1B2C3". Both paths
     * return "-4" when the UID is shorter than 5 hex characters and "-2" when power-on fails. A
     * serial IOException returns the value built so far, which is "" if it came before the reply.
     */
    public String readM1CardUID() {

        String sn = "";

        if (isSerialPort) {
            try {
                if (readerDriver.powerOnOtg() == null) {
                    return "-2";
                }

                byte[] snByte = readerDriver.transmitApdu(ByteUtil.hexToBytes("FFCA000000"));
                if (snByte != null) {
                    sn = ByteUtil.toHexString(snByte, 0, 0, snByte.length);

                    if (sn.endsWith("9000")) {
                        sn = sn.substring(0, sn.length() - 4);
                    }
                }

                if (sn.length() < 5) {
                    sn = "-4";
                }

                readerDriver.powerOffOtg();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {

            if (!mIsReaderConnected) {
                Logger2.logWarn(TAG, "未连接写卡器");
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            boolean isPowerOn = cardPowerOn();

            if (!isPowerOn) {
                return "-2";
            }

            CardOperations ops = new CardOperations(this);
            sn = ops.readM1CardUid();

            if (sn.length() < 5) {
                sn = "-4";
            }
            cardPowerOff();
        }

        return sn;
    }

    /**
     * 读取手机卡所有信息
     */
    public String readMobileCardAllInfo() {

        // Powers the card on, reads all card information and powers it off, keeping the reader
        // registered.
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        boolean isPowerOn = cardPowerOn();

        if (!isPowerOn) {
            return "-2";
        }

        CardOperations ops = new CardOperations(this);
        String allInfo = ops.readMobileCardAllInfo();

        // Up to three attempts are made while the result is "-1".
        if (allInfo.equals("-1")) {
            allInfo = ops.readMobileCardAllInfo();
        }

        if (allInfo.equals("-1")) {
            allInfo = ops.readMobileCardAllInfo();
        }

        cardPowerOff();

        return allInfo;
    }

    /**
     * 读取手机卡基本信息
     */
    public String readMobileCardInfo() {
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        boolean isPowerOn = cardPowerOn();

        if (!isPowerOn) {
            return "-2";
        }

        CardOperations ops = new CardOperations(this);
        String cardInfo = ops.readMobileCardInfo();

        cardPowerOff();

        return cardInfo;
    }

    /**
     * Same as readICCID without the log line for a missing reader.
     */
    public String readMobileICCardSN() {
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        boolean isPowerOn = cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }

        CardOperations ops = new CardOperations(this);
        String iccid = ops.readIccid();

        cardPowerOff();

        return iccid;
    }

    /**
     * Returns 1 or 0 following CARDTYPE ("1" when the IMSI read failed) after copying the ICCID's
     * bytes into the start of the caller's array. The array must hold all of them, or the copy
     * throws and -1 is returned; -1 is also returned when retCode is not "0".
     */
    @Override
    public int readSimICCID(byte[] ICCID) {

        try {

            ICCardInfo card_info = readCardInfo();

            if (card_info.retCode.equals("0")) {
                if (card_info.CARDTYPE.equals("1")) {
                    byte[] iccid = card_info.ICCID.getBytes();
                    System.arraycopy(iccid, 0, ICCID, 0, iccid.length);
                    return 1;
                } else if (card_info.CARDTYPE.equals("0")) {
                    byte[] iccid = card_info.ICCID.getBytes();
                    System.arraycopy(iccid, 0, ICCID, 0, iccid.length);
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Returns the IMSI and the message-centre number joined with "&", whatever each read returns,
     * then powers the card off.
     */
    public String readSimIMSIAndMSGNumber() {

        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        boolean isPowerOn = cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }

        CardOperations ops = new CardOperations(this);
        String imsi = ops.readImsi();

        String msg = ops.readSmsCenterNumber();

        msg = imsi + "&" + msg;

        cardPowerOff();
        return msg;
    }

    /**
     * 注册读头
     */
    @Override
    public boolean registerOTGCard() {

        // Registers only when not already connected, so repeated calls are cheap; after
        // closedReader or updateFirmware it registers again.
        if (!mIsReaderConnected) {
            mIsReaderConnected = registerOTGCardTemp();
        }

        return mIsReaderConnected;
    }

    /**
     * 设置应用的密钥值，与序列号和密码一起生成token
     */
    public void setAppSecretKey(String key) {
        // The token is the hash of serial number, password and key, concatenated in that order.
        String text = mManagerInfo.getSerialNumber() + mManagerInfo.getPassword() + key;
        String token = DeviceHelper.hashSecret(text);

        mManagerInfo.setToken(token);
    }

    /**
     * 设置解码服务监听器
     */
    public void setDecodeServerListener(IDecodeIDServerListener listener) {
        if (isSerialPort) {
            readerDriver.setDecodeListener(listener);
        } else {
            otgReader.setServerListener(listener);
        }
    }

    /**
     * 设置连接服务器失败，重新回调的次数
     */
    public void setMaxTryCount(int count) {
        // The retry limit is kept in a different field for each transport.
        if (isSerialPort) {
            readerDriver.maxRetry = count;
        } else {
            otgReader.maxFailuresPerServer = count;
        }
    }

    /**
     * 设置连接的服务器地址和端口
     */
    public void setTheServer(String addr, int port) {

        // Replaces the whole server list with a single entry.
        mManagerInfo.clearCards();
        mManagerInfo.addCard(new ServerAddress().setHost(addr).setPort(port));
    }

    @Override
    public void setTheServer(String addr, int port, String addr2, int port2) {
        // Two entries, kept in the order given.
        mManagerInfo.clearCards();
        mManagerInfo.addCard(new ServerAddress().setHost(addr).setPort(port));

        mManagerInfo.addCard(new ServerAddress().setHost(addr2).setPort(port2));
    }

    /**
     * Turns reader states into progress percentages. Only states above the highest one seen count,
     * and states below 10 are ignored: 10→10, 11→30, 12→40, 13→50, 14→60, 15→80, 16→95, and
     * anything above 16 falls to 80 through the >=15 branch. State 14 after 12 therefore sends 60.
     */
    @Override
    public void stateChanged(int state) {

        if (state <= nowState) {
            return;
        }

        nowState = state;
        int rs = 10;

        if (state == 16) {
            rs = 95;
        } else if (state >= 15) {
            rs = 80;
        } else if (state >= 14) {
            rs = 60;
        } else if (state >= 13) {
            rs = 50;
        } else if (state >= 12) {
            rs = 40;
        } else if (state >= 11) {
            rs = 30;
        } else if (state >= 10) {
            rs = 10;
        } else {
            return;
        }

        handlerMessage(10001, rs);
    }

    /**
     * Sends an APDU over the active transport for CardOperations; returns null after an
     * IOException.
     */
    @Override
    public byte[] transmitCard(byte[] cmd) {
        try {
            if (isSerialPort) {
                return readerDriver.transmitApdu(cmd);
            } else {
                return otgReader.transmitCard(cmd);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Allows another attempt while currentTryTimes is at most 4.
     */
    @Override
    public boolean tryAgain(int currentTryTimes) {
        if (currentTryTimes > 4)
            return false;

        return true;
    }

    /**
     * Marks the reader disconnected before flashing, so registerOTGCard registers again
     * afterwards; this uses the OTG reader only.
     */
    public int updateFirmware(String firmwareFilePath, IUpdateProgressListener listener) {
        mIsReaderConnected = false;
        return otgReader.updateReader(firmwareFilePath, listener);
    }

    /**
     * 当写卡设备插上SIM卡之后，应用程序调用此函数写入IMSI号码
     *
     * @param imsi 需要写入SIM卡的imsi号码
     * @return 1:成功
     */
    public int writeIMSI(String imsi) {

        // -4 when not registered, 2 when power-on fails, the CardOperations result otherwise, 0
        // after an exception; the reader is closed on every path.
        try {
            if (!mIsReaderConnected) {
                return -4;
            }

            boolean isPowerOn = cardPowerOn();

            if (!isPowerOn) {
                return 2;
            }

            CardOperations ops = new CardOperations(this);

            return ops.writeImsi(imsi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }

        return 0;
    }

    /**
     * 当写卡设备插上SIM卡之后，应用程序调用此函数写入短信中心号码
     *
     * @param msgNumber   需要写入SIM卡的短信中心号码
     * @param totalNumber 短信息号码在SIM上存储的份数
     * @return 1:成功
     */
    public int writeMSGNumber(String msgNumber, byte totalNumber) {

        // Same codes as writeIMSI, and it likewise closes the reader on every path.
        try {
            if (!mIsReaderConnected) {
                return -4;
            }

            boolean isPowerOn = cardPowerOn();

            if (!isPowerOn) {
                return 2;
            }

            CardOperations ops = new CardOperations(this);

            return ops.writeSmsCenterNumber(msgNumber, totalNumber);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }

        return 0;
    }

    /**
     * 写入ADPU命令
     *
     * @param apdu 要写入的数据
     * @return 写入后返回的数据
     */
    public String writeMobileCard(String apdu) {

        // Sends one APDU string through CardOperations between power-on and power-off; "-2" when
        // power-on fails.
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        boolean isPowerOn = cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }

        CardOperations ops = new CardOperations(this);
        String ret = ops.writeApdu(apdu);

        cardPowerOff();

        return ret;
    }

    /**
     * 写入ADPU命令（贵州）
     *
     * @param apdu 要写入的数据
     * @return 写入后返回的数据
     */
    public String writeMobileCardGuizhou(String apdu) {

        // Same flow as writeMobileCard with the matching CardOperations variant.
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        boolean isPowerOn = cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }

        CardOperations ops = new CardOperations(this);
        String ret = ops.writeMobileCardGuizhou(apdu);

        cardPowerOff();

        return ret;
    }

    /**
     * 写入ADPU命令（四川）
     *
     * @param apdu 要写入的数据
     * @return 写入后返回的数据
     */
    public String writeMobileCardSicuan(String apdu) {

        // Same flow as writeMobileCard with the matching CardOperations variant.
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        boolean isPowerOn = cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }

        CardOperations ops = new CardOperations(this);
        String ret = ops.writeMobileCardSicuan(apdu);

        cardPowerOff();

        return ret;
    }

    /**
     * @param cardName   卡名信息
     * @param startTime  开始时间
     * @param validTimes 有效期
     * @param validGD    有效区域
     * @return 结果为"0"时返回"0"，否则返回"||"之后的内容；异常时返回"-3"
     */
    public String writeScaleCard(String cardName, String startTime, String validTimes, String validGD) {

        // A result such as "1||some text" returns "some text"; a result without "||" makes the
        // index throw, which is caught and gives "-3". A power-on failure returns the card-failed
        // code, and the reader is closed on every path.
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            boolean isPowerOn = cardPowerOn();

            if (!isPowerOn) {
                return ICCardInfo.RES_CARD_FAILED;
            }

            CardOperations ops = new CardOperations(this);
            String rs = ops.writeScaleCard(cardName, startTime, validTimes, validGD);

            Logger2.logError("DEBUG", rs + "");

            if ("0".equals(rs)) {
                return "0";
            } else {
                String[] arrStrings = rs.split("\\|\\|");
                return arrStrings[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }

        // 异常
        return "-3";
    }

    /**
     * Writes the IMSI with the variant that keeps the reader open, so writeMSGNumber can follow
     * with a totalNumber of 0 and then close it. Returns true only when both return 1; when the
     * IMSI write fails the reader is left open.
     */
    @Override
    public boolean writeSimCard(String imsi, String msgNumber) {

        int rs = 0;

        rs = writeIMSItoUnicom(imsi);

        if (rs != 1) {
            return false;
        }

        rs = writeMSGNumber(msgNumber, (byte) 0);

        return rs == 1 ? true : false;
    }

}
