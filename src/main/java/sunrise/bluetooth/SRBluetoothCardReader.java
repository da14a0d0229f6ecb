/*
 * Drives a Bluetooth reader for identity cards and SIM/IC cards and sends each operation to one of
 * two back ends picked at connect time: SRXGDMposReaderHelper when readerType is 1, otherwise the
 * ReaderDriver. Call registerBlueCard first, since card operations check mIsReaderConnected before
 * anything else. An identity read fills mIdentityCardZ through ReaderDriver.readCard or through
 * the 0x93/0x95 APDU pair, then ends in idInfoListener, which posts the result or error code to
 * the Handler. SIM operations check the connection, power the card on and run a CardOperations
 * over the active back end. A shared static thread re-authenticates periodically while no read
 * runs.
 */
package sunrise.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.renletro.cu.ApduCommand;
import com.renletro.cv.ByteUtil;
import com.renletro.cv.IdInfoParser;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.IData;
import com.renletro.icardreader.tools.IdCardDataUtil;
import com.renletro.icardreader.tools.CardOperations;
import com.renletro.icardreader.tools.CardReader;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.reader.AuthHelper;
import com.renletro.reader.CardTransport;
import com.renletro.reader.DebugLog;
import com.renletro.reader.DeviceHelper;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.IdInfoListener;
import com.renletro.reader.Logger2;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.ReaderDriver;
import com.renletro.reader.ReaderManager;
import com.renletro.reader.ReaderStateListener;
import com.renletro.reader.ServerAddress;
import com.renletro.reader.ServerConfig;
import com.renletro.reader.StringUtil2;
import com.zkteco.android.IDReader.WLTService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sunrise.DeviceInfo2;
import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;
import sunrise.mpos.SRXGDMposReaderHelper;

/**
 * 读卡类方法
 */
public class SRBluetoothCardReader implements CardReader {

    private final String TAG = "SRBluetoothCardReader";
    /**
     * Last code passed to handlerError; readCardSync uses it as the result code when a read yields
     * no photo.
     */
    private int mErrorCode;
    /**
     * Receives result and error messages; when null, nothing is posted and results are only kept
     * in fields.
     */
    private Handler mHandler;
    private ReaderDriver mReaderDriver;
    /**
     * Maps error codes to message text; handlerError looks codes up here, and a code with no entry
     * is posted with a null message.
     */
    private Map<Integer, String> errorMap = null;
    /**
     * Result of the current or latest identity read; each read replaces it with a new object,
     * which the listener callbacks or readIDByIntegrated then fill.
     */
    private IdentityCardZ mIdentityCardZ;
    /**
     * Highest state the driver has reported since readCard last reset it to 0; connectStatus
     * treats 0 as not connected.
     */
    private int nowState = 0;
    private ReaderConfig mManagerInfo;
    private boolean mIsReaderConnected = false;
    /**
     * Default identity-read timeout in milliseconds (30 × 1000 = 30 000), used by the no-argument
     * readCard and replaced by setTimeOut.
     */
    private long mTimeOut = 30 * 1000;
    private IdInfoListener idInfoListener;
    /**
     * Shared by all instances: the periodic re-authentication thread, or null when none runs;
     * volatile so the loop sees stopInitThread clearing it.
     */
    private static volatile Thread initThread = null;
    /**
     * Monitor for the thread's timed wait, so stopInitThread can wake it with notify.
     */
    private static final Object INIT_THREAD_LOCK = new Object();
    /**
     * Reader ID bytes from the last successful getDeviceInfo; if the driver call fails, the
     * previous value is reported again.
     */
    private byte[] readerId = new byte[16];
    private String imei = "";
    private Context context;
    /**
     * Static, so it spans instances: true for the duration of readCard, and the re-authentication
     * thread skips authenticating while it is set.
     */
    private static boolean isReadingID = false;

    /**
     * Created on the first connection to a device whose name selects it, then reused; null until
     * then, so paths with readerType 1 depend on registerBlueCard having run.
     */
    private SRXGDMposReaderHelper mposReaderHelper;
    /**
     * 0 sends every operation to mReaderDriver, 1 to mposReaderHelper; set by registerBlueCard
     * from the Bluetooth device name.
     */
    private int readerType = 0;
    private int progressTemp = -1;

    /**
     * Sets up the configuration every later call uses: the shared ReaderManager config, or a new
     * one if none exists, stamped with the package name, device ID and challenge, before
     * initReader creates the driver.
     */
    public SRBluetoothCardReader(Handler handler, Context context) {
        this.mHandler = handler;
        mManagerInfo = ReaderManager.getInstance().getConfig();

        if (mManagerInfo == null) {
            mManagerInfo = new ReaderConfig();
        }
        this.context = context;
        // getAppId reads the context field, so it must come after the assignment above; the
        // package name later feeds the token hash in setAppSecretKey.
        mManagerInfo.setSerialNumber(getAppId());		// 应用ID
        imei = DeviceHelper.getDeviceId(context);	// 设备ID
        mManagerInfo.setChallenge(DeviceHelper.INSTANCE.getChallenge(context));
        mManagerInfo.setContext(context);
        ReaderManager.init(context);
        initReader(imei);
    }

    /**
     * Records the code, then posts it as what, arg1 and arg2 with the mapped message as obj. An
     * exception is printed, and the finally block logs the failed read either way.
     */
    private void handlerError(int error) {
        try {
            mErrorCode = error;

            String msg = errorMap.get(Integer.valueOf(error));
            if (mHandler != null) {
                mHandler.obtainMessage(error, error, error, msg).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DebugLog.log("读身份证失败: " + error);
        }
    }

    /**
     * Posts a success or data message with what, arg1 and arg2 all set to the same code; a null
     * Handler drops it.
     */
    private void handlerMessage(int what, Object obj) {
        if (mHandler != null) {
            mHandler.obtainMessage(what, what, what, obj).sendToTarget();
        }
    }

    private void initErrorMap() {
        errorMap = DeviceHelper.getErrorMap();
    }

    /**
     * Creates the listener and the driver, then, only when the configured type is Bluetooth, sets
     * the region and starts the shared re-authentication thread if none runs.
     */
    private void initReader(String imei) {

        // Driver callbacks: idInfo ends a read and posts its outcome, while idImage and idInfoText
        // write into the same mIdentityCardZ, so they depend on a read having created it first.
        idInfoListener = new IdInfoListener() {

            @Override
            public void idInfo(IdentityCardZ idCardInfo) {
                // 反回身份证信息

                try {
                    mIdentityCardZ = idCardInfo;
                    int resCode = mIdentityCardZ.resCode;
                    // resCode 0 is success; the shared JSON flag decides whether the driver's
                    // stored JSON string or the object itself is posted, both with what 0.
                    if (resCode == 0) {
                        if (CommonUtil.getInstance().isReturnJSON()) {
                            handlerMessage(0, getMsgIDInfo());
                        } else {
                            handlerMessage(0, mIdentityCardZ);
                        }
                    } else {
                        handlerError(mIdentityCardZ.resCode);
                    }
                } catch (Exception e) {
                    Logger2.logError(TAG, "initReader err", e);
                    // -99 is the code used throughout this class for an unexpected exception.
                    handlerError(-99);
                }
            }

            @Override
            public void idImage(byte[] idPhoto) {
                if (idPhoto != null) {
                    mIdentityCardZ.avatar = idPhoto;
                } else {
                    mIdentityCardZ.avatar = null;
                }
            }

            @Override
            public void idInfoText(byte[] idInfo) {
                if (idInfo != null) {
                    // 原始码流
                    mIdentityCardZ.originalBytes = idInfo;
                    // originalString holds IData's encoding of the same raw bytes stored in
                    // originalBytes.
                    mIdentityCardZ.originalString = IData.encode(idInfo);
                } else {
                    mIdentityCardZ.originalBytes = null;
                    mIdentityCardZ.originalString = "";
                }

            }
        };

        // The driver receives the device ID, the info listener, a state listener, a retry policy
        // and the shared config.
        mReaderDriver = new ReaderDriver(context, imei, idInfoListener, new ReaderStateListener() {

            @Override
            public void stateChanged(final int state) {

                // Keeps nowState rising within a read: after state 3, a report of 2 or 3 is
                // ignored and 4 is kept; readCard sets it back to 0.
                if (state <= nowState) {
                    return;
                }

                nowState = state;
            }

        }, new CardTransport() {

            @Override
            public boolean tryAgain(int times) {

                // tryAgain answers true for any count up to 15, so 15 gives true and 16 gives
                // false.
                return times <= 15;
            }
        }, mManagerInfo);

        // Loaded before the type check, so handlerError has messages for every reader type.
        initErrorMap();

        // Other reader types stop here, with no region and no re-authentication thread.
        if (CommonUtil.getInstance().getReaderType() != ReaderType.BLUETOOTH) {
            return;
        }
        mManagerInfo.setRegion(DeviceHelper.INSTANCE.getRegionCode(context));

        initErrorMap();

        // Only an instance that finds no running thread starts one; because the field is static,
        // later instances share it, and its loop uses the config of the instance that started it.
        if (initThread == null) {
            initThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Re-authenticates once, then waits 23 hours, and repeats while initThread
                    // holds this thread. stopInitThread clears it, then breaks the wait with
                    // interrupt and notify; a thread that a later reader replaced ends as well.
                    while (initThread == Thread.currentThread()) {
                        // Skipped while a read is in progress; the loop then waits out the full
                        // period before its next attempt.
                        if (!isReadingID) {
                            // 设置默认值
                            mManagerInfo.setReadMode(1);
                            // Read mode 1 and an empty firmware version are restored before each
                            // re-authentication.
                            mManagerInfo.setFirmwareVersion("");
                            // 重新认证
                            AuthHelper.INSTANCE.forceAuth = true;
                            int authResult = AuthHelper.INSTANCE.authenticate(mManagerInfo);
                            // A nonzero result is only logged, and the next attempt comes after
                            // the wait.
                            if (authResult != 0) {
                                Logger2.logWarn(TAG, "authRes err: " + authResult);
                            }
                        }

                        // 等待23小时
                        synchronized (INIT_THREAD_LOCK) {
                            try {
                                // 23 × 60 × 60 × 1000 = 82 800 000 ms, which fits in int; an
                                // interrupt or notify only ends the wait, and the loop condition
                                // then decides whether to continue.
                                INIT_THREAD_LOCK.wait(23 * 60 * 60 * 1000);
                            } catch (InterruptedException e) {

                            }
                        }
                    }
                }
            });
            initThread.start();
        }

    }

    /**
     * Decides from the config's user name whether identity cards are read through
     * readIDByIntegrated. Characters 5–6 must parse as a number of at least 20, and the fifth
     * character from the end must be a digit of at least 5; for example "23" there with a "7"
     * gives true, while "19" gives false.
     */
    private boolean isIntegrated() {
        try {
            String SN = mManagerInfo.getUserName();
            if (StringUtil2.isEmpty(SN)) {
                return false;
            }
            // A 5- or 6-character name passes this check, but substring(5, 7) then throws and the
            // catch returns false.
            if (SN.length() < 5) {
                return false;
            }

            Logger2.logInfo(SN);
            String typeCodeStr = SN.substring(5, 7);
            if (StringUtil2.isEmpty(typeCodeStr)) {
                return false;
            } else {
                int typeCode = Integer.valueOf(typeCodeStr);
                if (typeCode < 20) {
                    return false;
                }
            }

            // Only a single digit parses here; a letter or sign makes Integer.valueOf throw, which
            // also returns false.
            int charCode = Integer.valueOf(String.valueOf(SN.toCharArray()[SN.length() - 5]));
            if (charCode < 5) {
                return false;
            }
        } catch (Exception e) {
            Logger2.logError(TAG, "isIntegrated err ", e);
            return false;
        }

        return true;
    }

    /**
     * Runs one blocking identity read. The helper path takes the timeout in whole seconds; the
     * driver path uses the integrated APDU read or ReaderDriver.readCard in milliseconds. Any
     * nonzero code is posted through handlerError and also stored on the result object.
     */
    private void readCard(long timeout) {
        // Set first so the re-authentication thread stays idle for the whole read; cleared at the
        // end of the method.
        isReadingID = true;
        progressTemp = -1;
        if (CommonUtil.getInstance().getReaderType() != ReaderType.BLUETOOTH) {
            // -100 is posted when the configured reader type is not Bluetooth.
            handlerError(-100);
            return;
        }
        CommonUtil.getInstance().setFileLog(false);
        try {

            if (readerType == 1) {
                // Integer division truncates, e.g. 30 000 ms becomes 30 s and 1 500 ms becomes 1
                // s.
                mposReaderHelper.readCard((int) (timeout / 1000));
            } else {
                // 设置读卡模式
                mManagerInfo.setReadMode(1);

                // 设置状态机状态为空闲
                nowState = 0;

                // A fresh object before the driver runs, so the callbacks fill this read's data
                // and not the previous one's.
                mIdentityCardZ = new IdentityCardZ();
                int resCode;

                if (isIntegrated()) {
                    // readIDByIntegrated replaces mIdentityCardZ and calls the listener itself, so
                    // its code is read back from the new object.
                    readIDByIntegrated();
                    resCode = mIdentityCardZ.resCode;
                } else {
                    // The driver returns the code; on success the card data arrives separately
                    // through the idInfoListener callbacks.
                    resCode = mReaderDriver.readCard(timeout);
                }

                if (resCode != 0) {
                    handlerError(resCode);
                    // Also stored on the object, so readCardSync and later readers of
                    // mIdentityCardZ see the failure code.
                    mIdentityCardZ.resCode = resCode;
                }
            }

        } catch (Exception e) {
            Logger2.logError(TAG, "read id err", e);
            handlerError(-99);
            mIdentityCardZ.resCode = -99;
        }
        isReadingID = false;
    }

    /**
     * Reads an identity card with two APDU exchanges: command 0x93 fetches text and photo data,
     * and 0x95 fetches a certificate. Each response needs data, status 0 and its own command byte
     * echoed. In finally, the driver receives the full JSON or a code-only JSON, and the listener
     * is called, so callers get the same Handler messages as from readCard.
     */
    private IdentityCardZ readIDByIntegrated() {
        CommonUtil.getInstance().setFileLog(false);

        ApduCommand idCmd = new ApduCommand().setCommand((byte) 0x93).setStatus((byte) 0x00);
        ApduCommand resp = mReaderDriver.transmitApdu(idCmd);

        mIdentityCardZ = new IdentityCardZ();

        try {
            // do/while(false) lets each failed check leave with break and still reach the finally
            // block.
            do {
                // Checked in order: no response or no data gives -10131, a nonzero status -10133,
                // and a different command byte -10132.
                if (resp == null || resp.getData() == null) {
                    mIdentityCardZ.resCode = -10131;
                    break;
                }

                if (resp.getStatus() != 0) {
                    mIdentityCardZ.resCode = -10133;
                    break;
                }

                if (resp.getCommand() != (byte) 0x93) {
                    mIdentityCardZ.resCode = -10132;
                    break;
                }

                byte[] icData = resp.getData();

                // 文字信息数据
                byte[] textBlock = new byte[256];
                // The text block is 256 bytes from offset 14; the photo below needs data up to
                // offset 270 + 1024 = 1294, so shorter data makes arraycopy throw and the catch
                // sets -99.
                System.arraycopy(icData, 14, textBlock, 0, 256);
                // Two bytes at offset 248 of the text block choose the parser: "I" and "J" have
                // their own, and anything else, null included, uses IdInfoParser.
                String idType = IdentityCardZ.extract(textBlock, 248, 2);
                //添加原始码流
                try {
                    // An encoding failure is only logged; parsing continues and originalString
                    // keeps its earlier value.
                    mIdentityCardZ.originalString = IData.encode(icData);
                } catch (Exception ee) {
                    Logger2.logException("originalString e", ee);
                }

                if (idType != null && idType.equals("I")) {
                    // 外国人永久居留证
                    Map<String, String> foreignIDInfo = IdentityCardZ.extractFPRIDInfo(textBlock, null);

                    mIdentityCardZ.originalBytes = textBlock;
                    mIdentityCardZ.idType = "I";
                    mIdentityCardZ.chineseName = foreignIDInfo.get("ID_CHINESE_NAME");
                    mIdentityCardZ.englishName = foreignIDInfo.get("ID_NAME");
                    mIdentityCardZ.authorityCode = foreignIDInfo.get("ID_ASSIGN_ORG");
                    mIdentityCardZ.birth = foreignIDInfo.get("ID_BIRTHDAY");
                    mIdentityCardZ.birthPrim = mIdentityCardZ.formatBirth(foreignIDInfo.get("ID_BIRTHDAY"));
                    mIdentityCardZ.cardNo = foreignIDInfo.get("ID_NUMBER");
                    mIdentityCardZ.nationality = foreignIDInfo.get("ID_NATION_NAME");
                    mIdentityCardZ.gender = foreignIDInfo.get("ID_GENDER_NAME");
                    mIdentityCardZ.issuanceDate = foreignIDInfo.get("ID_VALID_FROM");
                    mIdentityCardZ.expiryDate = foreignIDInfo.get("ID_VALID_TO");

                } else if (idType != null && idType.equals("J")) {
                    // 港澳居住证
                    Map<String, String> xgaIDInfo = IdentityCardZ.extractGATIDInfo(textBlock, null);
                    // This branch sets originalString again from the same data before filling its
                    // fields.
                    mIdentityCardZ.originalString = IData.encode(icData);
                    mIdentityCardZ.originalBytes = textBlock;
                    mIdentityCardZ.idType = "J";
                    mIdentityCardZ.CertType = "J";
                    mIdentityCardZ.name = xgaIDInfo.get("ID_NAME");
                    mIdentityCardZ.address = xgaIDInfo.get("ID_ADDRESS");
                    mIdentityCardZ.authority = xgaIDInfo.get("ID_ASSIGN_ORG");
                    mIdentityCardZ.birth = xgaIDInfo.get("ID_BIRTHDAY");
                    mIdentityCardZ.birthPrim = mIdentityCardZ.formatBirth(xgaIDInfo.get("ID_BIRTHDAY"));
                    mIdentityCardZ.cardNo = xgaIDInfo.get("ID_NUMBER");
                    mIdentityCardZ.PassCardNo = xgaIDInfo.get("ID_ACESSNUM");
                    mIdentityCardZ.PassNu = xgaIDInfo.get("ID_SIGNNUM");
                    // period joins start and end with a hyphen, e.g. "20200101" and "20300101"
                    // give "20200101-20300101"; periodStart and periodEnd keep them separately.
                    mIdentityCardZ.period = xgaIDInfo.get("ID_VALID_FROM") + "-"
                            + xgaIDInfo.get("ID_VALID_TO");
                    mIdentityCardZ.periodPrim = mIdentityCardZ.formatPeriod(xgaIDInfo.get("ID_VALID_FROM"),
                            xgaIDInfo.get("ID_VALID_TO"));
                    mIdentityCardZ.gender = xgaIDInfo.get("ID_GENDER_NAME");

                    mIdentityCardZ.periodStart = xgaIDInfo.get("ID_VALID_FROM");
                    mIdentityCardZ.periodEnd = xgaIDInfo.get("ID_VALID_TO");
                } else {
                    // The default branch fills ethnicity from ID_NATION_NAME, where the "I" branch
                    // fills nationality from that key.
                    Map<String, String> idInfo = IdInfoParser.parse(textBlock, null);
                    mIdentityCardZ.originalBytes = textBlock;
                    mIdentityCardZ.name = idInfo.get("ID_NAME");
                    mIdentityCardZ.address = idInfo.get("ID_ADDRESS");
                    mIdentityCardZ.authority = idInfo.get("ID_ASSIGN_ORG");
                    mIdentityCardZ.birth = idInfo.get("ID_BIRTHDAY");
                    mIdentityCardZ.birthPrim = mIdentityCardZ.formatBirth(idInfo.get("ID_BIRTHDAY"));
                    mIdentityCardZ.cardNo = idInfo.get("ID_NUMBER");
                    mIdentityCardZ.ethnicity = idInfo.get("ID_NATION_NAME");
                    mIdentityCardZ.period = idInfo.get("ID_VALID_FROM") + "-"
                            + idInfo.get("ID_VALID_TO");
                    mIdentityCardZ.periodPrim = mIdentityCardZ.formatPeriod(idInfo.get("ID_VALID_FROM"),
                            idInfo.get("ID_VALID_TO"));
                    mIdentityCardZ.gender = idInfo.get("ID_GENDER_NAME");

                    mIdentityCardZ.periodStart = idInfo.get("ID_VALID_FROM");
                    mIdentityCardZ.periodEnd = idInfo.get("ID_VALID_TO");
                }

                // 解码照片数据
                byte[] wlt = new byte[1024];
                // The photo block starts right after the text block (14 + 256 = 270) and is
                // decoded by WLTService into a 38 556-byte buffer that becomes the avatar.
                System.arraycopy(icData, 270, wlt, 0, 1024);
                byte[] bmp = new byte[38556];
                WLTService.wlt2Bmp(wlt, bmp);
                mIdentityCardZ.avatar = bmp;

                // A certificate failure sets -10134, -10136 or -10135; only a good certificate
                // sets resCode to 0.
                idCmd = new ApduCommand().setCommand((byte) 0x95).setStatus((byte) 0x00);
                resp = mReaderDriver.transmitApdu(idCmd);
                if (resp == null || resp.getData() == null) {
                    mIdentityCardZ.resCode = -10134;
                } else if (resp.getStatus() != 0) {
                    mIdentityCardZ.resCode = -10136;
                } else if (resp.getCommand() != (byte) 0x95) {
                    mIdentityCardZ.resCode = -10135;
                } else {
                    mIdentityCardZ.resCode = 0;
                    // Whole certificate response as a hex string, two characters per byte.
                    String certStr = ByteUtil.toHexString(resp.getData(), 0, 0, resp.getData().length);
                    if (!StringUtil2.isEmpty(certStr)) {
                        // Drops the last four hex characters, i.e. the last two bytes, e.g.
                        // "A1B2C3D4" becomes "A1B2"; a string shorter than four characters would
                        // throw and set -99.
                        mIdentityCardZ.dn = certStr.substring(0, certStr.length() - 4);
                    }
                }
            } while (false);
        } catch (Exception e) {
            Logger2.logError(TAG, "readIDByIntegrated e", e);
            mIdentityCardZ.resCode = -99;
        } finally {
            // Only a zero code stores the full card JSON; any other code stores just the code,
            // e.g. {"result":-10131}.
            if (mIdentityCardZ.resCode == 0) {
                setMsgIDInfo(IdCardDataUtil.toJson(mIdentityCardZ));
            } else {
                try {
                    setMsgIDInfo(new JSONObject().put("result", mIdentityCardZ.resCode).toString());
                } catch (JSONException jsonException) {
                }

            }

            if (idInfoListener != null) {
                // The listener posts either the success message or handlerError, so this path
                // reports results just as the driver path does.
                idInfoListener.idInfo(mIdentityCardZ);
            }
        }

        return mIdentityCardZ;
    }

    /**
     * Stores the JSON on the driver, where getMsgIDInfo reads it back for JSON-mode results.
     */
    private void setMsgIDInfo(String json) {
        mReaderDriver.setMsgIdInfo(json);
    }

    /**
     * Clears the static field, then interrupts the thread and wakes its wait. The loop checks that
     * field, so it exits and a new instance can start a fresh thread.
     */
    public static void stopInitThread() {
        if (initThread != null) {
            // The thread is kept in a local, so the field can be cleared before the interrupt and
            // the loop's identity check fails when it wakes.
            Thread thread = initThread;
            initThread = null;
            thread.interrupt();
            synchronized (INIT_THREAD_LOCK) {
                // notify on the lock the loop waits on ends the 23-hour wait.
                INIT_THREAD_LOCK.notify();
            }
        }
    }

    /**
     * Connection and power failures come back as the integer form of the ICCardInfo result
     * strings; otherwise writeImsi's code is returned, and any exception gives 0.
     */
    private int writeIMSItoUnicom(String imsi) {
        try {

            if (!mIsReaderConnected) {
                Logger2.logWarn(TAG, "未连接写卡器");
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }

            // On the driver path, cardPowerOn counts a non-null ATR as success, so an absent card
            // fails here.
            if (!cardPowerOn()) {
                Logger2.logWarn(TAG, "上电失败");
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }

            CardOperations cardOperations = null;
            if (readerType == 1) {
                cardOperations = new CardOperations(mposReaderHelper);
            } else {
                cardOperations = new CardOperations(this);
            }
            return cardOperations.writeImsi(imsi);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same as the one-argument form: the card's IMSI file takes the IMSI only, so msgNo is not
     * written. writeSimCard expects 1 from this for success.
     */
    private int writeIMSItoUnicom(String imsi, String msgNo) {
        try {

            if (!mIsReaderConnected) {
                Logger2.logWarn(TAG, "未连接写卡器");
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }

            if (!cardPowerOn()) {
                Logger2.logWarn(TAG, "上电失败");
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }

            CardOperations cardOperations = null;
            if (readerType == 1) {
                cardOperations = new CardOperations(mposReaderHelper);
            } else {
                cardOperations = new CardOperations(this);
            }
            return cardOperations.writeImsi(imsi);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the ATR on the ReaderDriver path only, then powers the card off. An IOException or a
     * null ATR returns "-2".
     */
    public String GetSIMATR() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        try {
            byte[] atr = mReaderDriver.getAtr();
            // A null ATR becomes "-2"; the card is powered off whether or not an ATR came back.
            String atrString = atr == null ? "-2" : ByteUtil.toHexString(atr, 0, 0, atr.length);
            mReaderDriver.powerOff();
            return atrString;
        } catch (IOException e) {
            e.printStackTrace();
            return "-2";
        }
    }

    /**
     * Powers off on whichever back end readerType selects; errors are printed and not reported.
     */
    @Override
    public void cardPowerOff() {
        try {
            if (readerType == 1) {
                mposReaderHelper.cardPowerOff();
            } else {
                mReaderDriver.powerOff();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also serves CardOperations built with this. The helper answers directly; the driver path
     * treats a non-null ATR as powered on, and any exception returns false.
     */
    @Override
    public boolean cardPowerOn() {
        try {
            if (readerType == 1) {
                return mposReaderHelper.cardPowerOn();
            } else {
                byte[] atr = mReaderDriver.getAtr();
                if (atr != null) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the driver is disconnected; for the helper path the connected flag is simply cleared.
     */
    public void closedReader() {
        Logger2.logInfo("关闭阅读器");

        try {
            if (readerType != 1) {
                mReaderDriver.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mIsReaderConnected = false;
    }

    public void configICCardType(ICCardType type) {
        mReaderDriver.setIccCardType(type);
    }

    /**
     * Connected alone is not enough: nowState must also be nonzero, and only the driver's state
     * listener raises it.
     */
    public boolean connectStatus() {
        if (mIsReaderConnected) {
            if (nowState == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Disabling clears the shared ServerConfig with a null host and port 0; enabling sets a fixed
     * host and port.
     */
    public void enableAutoServer(boolean isEnable) {
        ServerConfig config = ServerConfig.getInstance();
        if (!isEnable) {
            config.setServer(null, 0);
        } else {
            config.setServer("decode-server.example", 6100);
        }
    }

    public String getAPIVersion() {
        return mManagerInfo.getApiVersion();
    }

    /**
     * Returns the package name from the PackageManager's ApplicationInfo, or an empty string when
     * the lookup fails.
     */
    public String getAppId() {
        String pkg = context.getPackageName();
        String appID = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
            appID = appInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appID;
    }

    public String getDeviceId() {
        return DeviceHelper.getDeviceId(context);
    }

    /**
     * If either driver call throws, readerId keeps its previous value and hardwareVersion stays at
     * its default; type is set to 1 in every case.
     */
    public DeviceInfo2 getDeviceInfo() {

        DeviceInfo2 deviceInfo = new DeviceInfo2();
        try {
            readerId = mReaderDriver.getReaderId().getBytes();
            deviceInfo.hardwareVersion = mReaderDriver.getHardwareVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceInfo.readerId = readerId;
        deviceInfo.type = 1;
        return deviceInfo;
    }

    /**
     * An empty string stands for any failure to read the version.
     */
    public String getHardwareVersion() {
        try {
            return mReaderDriver.getHardwareVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getIDSerialNumber() {
        return mManagerInfo.getCountry();
    }

    public String getMsgIDInfo() {
        return mReaderDriver.getMsgIdInfo();
    }

    /**
     * -1 signals an I/O failure from the driver.
     */
    public double getPowerValue() {
        try {
            return mReaderDriver.getPowerValue();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Derives reader details from the driver's serial number and copies them into the config in
     * finally. Every key starts empty, so a null, empty or short SN, or any parse error, leaves
     * empty strings, and those reach the config too.
     */
    public Map<String, String> getReaderInfo() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            try {
                map.put("sn", "");
                map.put("factoryName", "");
                map.put("type", "");
                map.put("verCode", "");
                map.put("creatTime", "");

                String sn = mReaderDriver.getSn();
                String hardwareVersion = mReaderDriver.getHardwareVersion();

                do {
                    if (sn == null || sn.equals("")) {
                        break;
                    }

                    // Index 2 is the type, 3–6 a four-digit year and 7 a month as one hex digit;
                    // e.g. "2024" then "C" gives "202412", while month "1" gives "20241" with no
                    // padding.
                    String idreaderType = sn.substring(2, 3);

                    String year = sn.substring(3, 7);
                    String month = sn.substring(7, 8);
                    int monthValue = Integer.parseInt(month, 16);
                    String creatTime = year + monthValue;
                    //10进制
                    map.put("sn", sn);
                    map.put("factoryName", "Sunrise");
                    map.put("type", idreaderType);
                    map.put("verCode", hardwareVersion);
                    map.put("creatTime", creatTime);
                } while (false);


            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {

            // The config setters receive the map values even after a failure, so they may be set
            // to empty strings.
            mManagerInfo.setAuthCode(map.get("factoryName"));
            mManagerInfo.setCardUid(map.get("type"));
            mManagerInfo.setSessionId(map.get("creatTime"));
            mManagerInfo.setCardType(map.get("verCode"));
        }

        return map;
    }

    /**
     * Both I/O and other exceptions yield an empty string.
     */
    public String getSN() {
        try {
            return mReaderDriver.getSn();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getSoftVersion() {
        return mManagerInfo.getSdkVersion();
    }

    public void isAutoDServer(boolean isServer) {
        mManagerInfo.setEnabled(isServer);
    }

    /**
     * Returns ICCardInfo codes on connection or power failures, otherwise readImsi's result, and
     * "-1" on an exception; the card is not powered off here.
     */
    public String queryImsi() {

        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_FAILED;
            }

            CardOperations cardOperations = null;
            if (readerType == 1) {
                cardOperations = new CardOperations(mposReaderHelper);
            } else {
                cardOperations = new CardOperations(this);
            }
            return cardOperations.readImsi();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

        }

        return "-1";
    }

    /**
     * Same checks as queryImsi, but an exception is logged and returns "-4".
     */
    public String queryPhoneNumber() {
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_FAILED;
            }

            CardOperations cardOperations = null;
            if (readerType == 1) {
                cardOperations = new CardOperations(mposReaderHelper);
            } else {
                cardOperations = new CardOperations(this);
            }
            return cardOperations.queryPhoneNumber();
        } catch (Exception e) {
            Logger2.logError(TAG, "queryPhoneNumber err", e);
        }

        return "-4";
    }

    /**
     * Returns the card's ICCID through readIccid, with "-1" on an exception.
     */
    public String queryUsimNo() {
        try {

            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_FAILED;
            }

            CardOperations cardOperations = null;
            if (readerType == 1) {
                cardOperations = new CardOperations(mposReaderHelper);
            } else {
                cardOperations = new CardOperations(this);
            }
            return cardOperations.readIccid();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

        }
        return "-1";
    }

    /**
     * Read methods of this form return "-2" when power-on fails and power the card off after the
     * operation; an exception from CardOperations reaches the caller.
     */
    public String read2F99() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.read2F99();
        cardPowerOff();
        return result;
    }

    /**
     * Reads the bank card number through CardOperations, following the same connect, power and
     * power-off sequence.
     */
    public String readBankCardNum() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.readBankCardNumber();
        cardPowerOff();
        return result;
    }

    /**
     * Uses mTimeOut, 30 000 ms unless setTimeOut changed it.
     */
    public void readCard() {
        readCard(mTimeOut);
    }

    /**
     * Multiplies in int before widening, e.g. 30 becomes 30 000 ms; values above 2 147 483
     * overflow before the cast.
     */
    public void readCard(int timeout_s) {
        readCard((long) (timeout_s * 1000));
    }

    /**
     * Reads IMSI and ICCID in one power-on session without powering off. CARDTYPE is "1" when the
     * IMSI read returned "-1" and "0" otherwise; retCode is success only when the ICCID read did
     * not return "-1".
     */
    public ICCardInfo readCardInfo() {
        ICCardInfo info = new ICCardInfo();
        try {
            // Every path inside returns, so only an exception reaches the failure code below the
            // loop.
            do {

                if (!mIsReaderConnected) {
                    info.retCode = ICCardInfo.RES_CARD_NO_DERVICE;
                    return info;
                }

                if (!cardPowerOn()) {
                    info.retCode = ICCardInfo.RES_CARD_FAILED;
                    return info;
                }

                CardOperations cardOperations = null;
                if (readerType == 1) {
                    cardOperations = new CardOperations(mposReaderHelper);
                } else {
                    cardOperations = new CardOperations(this);
                }
                String imsi = cardOperations.readImsi();
                String iccid = cardOperations.readIccid();

                info.CARDTYPE = "-1".equalsIgnoreCase(imsi) ? "1" : "0";
                if ("-1".equalsIgnoreCase(iccid)) {

                    info.retCode = ICCardInfo.RES_CARD_FAILED;
                    info.ICCID = "";
                } else {
                    info.retCode = ICCardInfo.RES_CARD_SUCCESS;
                    info.ICCID = iccid;
                }

                return info;
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

        }

        info.retCode = ICCardInfo.RES_CARD_FAILED;
        return info;
    }

    /**
     * The helper result and the integrated read are returned directly. Otherwise the blocking
     * readCard runs and the photo decides success: without an avatar the last error code becomes
     * resCode, with 0 replaced by -99, so that result never carries 0.
     */
    public IdentityCardZ readCardSync() {
        if (readerType == 1) {
            return mposReaderHelper.readCardSync();
        } else {
            if (isIntegrated()) {
                return readIDByIntegrated();
            }
        }

        readCard();
        if (mIdentityCardZ.avatar != null) {
            return mIdentityCardZ;
        } else {
            if (mErrorCode == 0) {
                mErrorCode = -99;
            }
            mIdentityCardZ.resCode = mErrorCode;
            return mIdentityCardZ;
        }
    }

    /**
     * Reads the ICCID and powers the card off; "-2" if power-on fails.
     */
    public String readICCID() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.readIccid();
        cardPowerOff();
        return result;
    }

    /**
     * Sets the shared JSON flag before reading, so the listener posts the driver's JSON string
     * instead of the object; the flag stays set for later reads.
     */
    public void readIDCardByJson() {
        CommonUtil.getInstance().setReturnJSON(true);
        if (readerType == 1) {
            mposReaderHelper.readIDCardByJson();
        } else {
            if (isIntegrated()) {
                readIDByIntegrated();
            } else {
                readCard();
            }
        }
    }

    /**
     * Reads the IMSI and powers the card off; "-2" if power-on fails.
     */
    public String readIMSI() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.readImsi();
        cardPowerOff();
        return result;
    }

    /**
     * Calls readMobileCardAllInfo up to three times in one power-on session while the result is
     * "-1"; a null result would throw at equals.
     */
    public String readMobileCardAllInfo() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.readMobileCardAllInfo();
        if (result.equals("-1")) {
            result = cardOperations.readMobileCardAllInfo();
        }
        if (result.equals("-1")) {
            result = cardOperations.readMobileCardAllInfo();
        }

        cardPowerOff();
        return result;
    }

    /**
     * Single read of the mobile card info, then power off.
     */
    public String readMobileCardInfo() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.readMobileCardInfo();
        cardPowerOff();
        return result;
    }

    /**
     * Returns the ICCID, as readICCID does.
     */
    public String readMobileICCardSN() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.readIccid();
        cardPowerOff();
        return result;
    }

    /**
     * Copies the ICCID string's bytes in the platform charset into the caller's buffer and returns
     * 1 for CARDTYPE "1", 0 for "0", and -1 otherwise. A buffer shorter than those bytes makes
     * arraycopy throw, which also gives -1.
     */
    public int readSimICCID(byte[] iccid) {
        try {
            if (readerType == 1) {
                return mposReaderHelper.readSimICCID(iccid);
            } else {
                ICCardInfo cardInfo = readCardInfo();
                if (cardInfo.retCode.equals("0")) {
                    if (cardInfo.CARDTYPE.equals("1")) {
                        byte[] usimBytes = cardInfo.ICCID.getBytes();
                        System.arraycopy(usimBytes, 0, iccid, 0, usimBytes.length);
                        return 1;
                    } else if (cardInfo.CARDTYPE.equals("0")) {
                        byte[] simBytes = cardInfo.ICCID.getBytes();
                        System.arraycopy(simBytes, 0, iccid, 0, simBytes.length);
                        return 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }

        return -1;
    }

    /**
     * Joins IMSI and SMS center number with '&', e.g. "A" and "B" give "A&B".
     */
    public String readSimIMSIAndMSGNumber() {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }

        String result = cardOperations.readImsi() + '&' + cardOperations.readSmsCenterNumber();
        cardPowerOff();
        return result;
    }

    /**
     * Picks the back end from the device's Bluetooth name: names starting with XGD, DQ, M2 or MF
     * use the helper, and others use the driver. readerType is reset to 0 first, so every path
     * except a helper match stays on the driver. Only a connect result of 0 sets the connected
     * flag and returns true.
     */
    public boolean registerBlueCard(String macAddress) {

        if (StringUtil2.isEmpty(macAddress)) {
            return false;
        }
        readerType = 0;

        int result = -1;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            // An address that Android rejects as invalid makes getRemoteDevice throw, and nothing
            // here catches it.
            BluetoothDevice btDev = btAdapter.getRemoteDevice(macAddress);
            if (btDev != null) {
                String deviceName = btDev.getName();
                // An empty name returns false before the connected flag is updated, so it keeps
                // its previous value.
                if (deviceName == null || deviceName.isEmpty()) {
                    Logger2.logWarn(TAG, "蓝牙名称btname为空！！！");
                    return false;
                } else {
                    if (deviceName.startsWith("XGD")
                            || deviceName.startsWith("DQ")
                            || deviceName.startsWith("M2")
                            || deviceName.startsWith("MF")
                    ) {

                        if (mposReaderHelper == null) {
                            mposReaderHelper = new SRXGDMposReaderHelper(mHandler, context);
                        }
                        readerType = 1;
                        result = mposReaderHelper.connectReader(macAddress);

                    } else {
                        result = mReaderDriver.connect(macAddress);
                    }
                }
            }
        }

        // A missing adapter leaves result at -1, so the flag is cleared and false is returned.
        if (result != 0) {
            mIsReaderConnected = false;
        } else {
            mIsReaderConnected = true;
        }
        Logger2.logInfo("连接阅读器结果:" + result);
        return result == 0;
    }

    /**
     * The token is the hash of serial number (the package name set in the constructor), password
     * and this key, concatenated in that order.
     */
    public void setAppSecretKey(String appSecretKey) {
        mManagerInfo.setToken(DeviceHelper.hashSecret(mManagerInfo.getSerialNumber() + mManagerInfo.getPassword() + appSecretKey));
    }

    public void setCustSequence(String custSequence) {
        mManagerInfo.setVendor(custSequence);
    }

    public void setDecodeServerListener(IDecodeIDServerListener decodeServerListener) {
        mReaderDriver.setDecodeServerListener(decodeServerListener);
    }

    public void setMaxTryCount(int count) {
        mReaderDriver.maxTryCount = count;
    }

    /**
     * Replaces the config's address list with this single entry.
     */
    public void setTheServer(String domain, int port) {
        mManagerInfo.clearCards();
        mManagerInfo.addCard(new ServerAddress().setHost(domain).setPort(port));
    }

    /**
     * Replaces the list with two entries, the first domain before the third-party one.
     */
    public void setTheServer(String domain, int port, String thirdDomain, int thirdPort) {
        mManagerInfo.clearCards();
        mManagerInfo.addCard(new ServerAddress().setHost(domain).setPort(port));
        mManagerInfo.addCard(new ServerAddress().setHost(thirdDomain).setPort(thirdPort));
    }

    /**
     * Milliseconds; read only by the no-argument readCard.
     */
    public void setTimeOut(long timeout) {
        mTimeOut = timeout;
    }

    /**
     * Logs each APDU in hex and sends it through the active back end; an IOException returns null,
     * and the log line needs a non-null apdu.
     */
    @Override
    public byte[] transmitCard(byte[] apdu) {

        try {
            Logger2.logDebug("apdu:" + ByteUtil.toHexString(apdu, 0, 0, apdu.length));
            if (readerType == 1) {
                return mposReaderHelper.transmitCard(apdu);
            } else {
                return mReaderDriver.transmitCard(apdu);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing when not connected; the flag is cleared before disconnecting, so a failing
     * disconnect still leaves it false.
     */
    public void unRegisterBlueCard() {
        try {
            if (mIsReaderConnected) {
                mIsReaderConnected = false;
                if (readerType == 1) {
                    mposReaderHelper.disconnectReader();
                } else {
                    mReaderDriver.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns ICCardInfo codes as integers on connection or power failure, otherwise writeImsi's
     * code, and 0 on an exception.
     */
    public int writeIMSI(String imsi) {
        try {

            if (!mIsReaderConnected) {
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }

            if (!cardPowerOn()) {
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }

            CardOperations cardOperations = null;
            if (readerType == 1) {
                cardOperations = new CardOperations(mposReaderHelper);
            } else {
                cardOperations = new CardOperations(this);
            }
            return cardOperations.writeImsi(imsi);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }
        return 0;
    }

    /**
     * msgNo is not passed on; only the IMSI is written.
     */
    public int writeIMSI(String imsi, String msgNo) {
        try {

            if (!mIsReaderConnected) {
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }

            if (!cardPowerOn()) {
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }

            CardOperations cardOperations = null;
            if (readerType == 1) {
                cardOperations = new CardOperations(mposReaderHelper);
            } else {
                cardOperations = new CardOperations(this);
            }
            return cardOperations.writeImsi(imsi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

        }
        return 0;
    }

    /**
     * Writes the SMS center number with codeType passed through, returning writeSmsCenterNumber's
     * code or 0 on an exception.
     */
    public int writeMSGNumber(String msgNo, byte codeType) {
        try {

            if (!mIsReaderConnected) {
                Logger2.logWarn(TAG, "未连接写卡器");
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }

            if (!cardPowerOn()) {
                Logger2.logWarn(TAG, "上电失败");
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }

            CardOperations cardOperations = null;
            if (readerType == 1) {
                cardOperations = new CardOperations(mposReaderHelper);
            } else {
                cardOperations = new CardOperations(this);
            }
            return cardOperations.writeSmsCenterNumber(msgNo, codeType);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

        }

        return 0;
    }

    /**
     * Sends data through CardOperations.writeApdu and powers the card off afterwards.
     */
    public String writeMobileCard(String data) {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.writeApdu(data);
        cardPowerOff();
        return result;
    }

    /**
     * Same sequence as writeMobileCard, using the CardOperations variant of this name.
     */
    public String writeMobileCardGuizhou(String data) {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.writeMobileCardGuizhou(data);
        cardPowerOff();
        return result;
    }

    /**
     * Same sequence as writeMobileCard, using the CardOperations variant of this name.
     */
    public String writeMobileCardSicuan(String data) {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.writeMobileCardSicuan(data);
        cardPowerOff();
        return result;
    }

    /**
     * A result of "0" is returned as is; anything else is split on "||" and its second field
     * returned, e.g. "5||-7" gives "-7". A result without "||" makes rets[1] throw, so "-3" is
     * returned, as for any exception; the card is not powered off.
     */
    public String writeScaleCard(String mac, String appVersion, String swVersion, String pc) {
        try {

            String ret = "";

            do {
                if (!mIsReaderConnected) {
                    ret = ICCardInfo.RES_CARD_NO_DERVICE;
                    break;
                }

                if (!cardPowerOn()) {
                    ret = ICCardInfo.RES_CARD_FAILED;
                    break;
                }

                CardOperations cardOperations = null;
                if (readerType == 1) {
                    cardOperations = new CardOperations(mposReaderHelper);
                } else {
                    cardOperations = new CardOperations(this);
                }
                ret = cardOperations.writeScaleCard(mac, appVersion, swVersion, pc);
                Logger2.logInfoWithTag(TAG, "" + ret);
                if ("0".equals(ret)) {
                    ret = "0";
                } else {
                    String[] rets = ret.split("\\|\\|");
                    ret = rets[1];
                }

            } while (false);

            return ret;
        } catch (Exception e) {
            Logger2.logError(TAG, "writeScaleCard err", e);
            return "-3";
        } finally {

        }

    }

    /**
     * Same as the four-argument form, also passing model to CardOperations.
     */
    public String writeScaleCard(String mac, String model, String appVersion, String swVersion, String pc) {
        try {

            String ret = "";

            do {
                if (!mIsReaderConnected) {
                    ret = ICCardInfo.RES_CARD_NO_DERVICE;
                    break;
                }

                if (!cardPowerOn()) {
                    ret = ICCardInfo.RES_CARD_FAILED;
                    break;
                }

                CardOperations cardOperations = null;
                if (readerType == 1) {
                    cardOperations = new CardOperations(mposReaderHelper);
                } else {
                    cardOperations = new CardOperations(this);
                }
                ret = cardOperations.writeScaleCard(mac, model, appVersion, swVersion, pc);
                Logger2.logInfoWithTag(TAG, "" + ret);
                if ("0".equals(ret)) {
                    ret = "0";
                } else {
                    String[] rets = ret.split("\\|\\|");
                    ret = rets[1];
                }

            } while (false);

            return ret;
        } catch (Exception e) {
            Logger2.logError(TAG, "writeScaleCard err", e);
            return "-3";
        } finally {

        }
    }

    /**
     * Delegates with an empty msgNo.
     */
    public boolean writeSimCard(String IMSI, String MSGNumber) {
        return writeSimCard(IMSI, MSGNumber, "");
    }

    /**
     * On the driver path both writes must return 1: the IMSI first, then the SMS center number
     * with codeType 0, and a failed IMSI write skips the second.
     */
    public boolean writeSimCard(String IMSI, String MSGNumber, String msgNo) {
        Logger2.logInfo("写入IMSI:" + IMSI + ",smsNo:" + MSGNumber);

        if (readerType == 1) {
            return mposReaderHelper.writeSimCard(IMSI, MSGNumber);
        } else {
            int resCode = writeIMSItoUnicom(IMSI, msgNo);
            if (resCode != 1) {
                return false;
            }

            resCode = writeMSGNumber(MSGNumber, (byte) 0x00);
            return resCode == 1;
        }

    }

    /**
     * Sends data through CardOperations.writeTcCard and powers the card off afterwards.
     */
    public String writeTCCard(String data) {
        if (!mIsReaderConnected) {
            Logger2.logWarn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }

        CardOperations cardOperations = null;
        if (readerType == 1) {
            cardOperations = new CardOperations(mposReaderHelper);
        } else {
            cardOperations = new CardOperations(this);
        }
        String result = cardOperations.writeTcCard(data);
        cardPowerOff();
        return result;
    }

}
