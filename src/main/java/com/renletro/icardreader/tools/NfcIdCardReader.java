/*
 * Reads an identity card over NFC by relaying card exchanges through a remote server. startReading
 * queues one task on a single-thread executor. The task opens the card through the host,
 * authenticates with AuthHelper, then tries the configured server addresses in turn, calling
 * readCard on each. readCard swaps ApduCommand frames with the server and passes its A4 and A5
 * requests to the host's card until a data reply arrives. parseCardData turns that reply into an
 * IdentityCardZ for host.readIDSuccess, and failures reach host.handlerError as a negative code.
 * The static reading flag allows one read at a time, and the per-read fields (errorCode, state,
 * plainMode, cachedInfo, lastResponse) are written and read on the executor thread.
 */
package com.renletro.icardreader.tools;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renletro.cu.ApduCommand;
import com.renletro.cv.ApduCrypto;
import com.renletro.cv.IdInfoParser;
import com.renletro.cy.CardDataStore;
import com.renletro.da.ImageDecoder;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.AuthHelper;
import com.renletro.reader.DebugLog;
import com.renletro.reader.DeviceHelper;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.Logger2;
import com.renletro.reader.OtgDevice;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.ReaderManager;
import com.renletro.reader.ReaderStateListener;
import com.renletro.reader.SamConnection;
import com.renletro.reader.ServerAddress;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ReaderStateListener it only records the highest state value reported during a read; see
 * stateChanged.
 */
public class NfcIdCardReader implements ReaderStateListener {

    /**
     * Optional; when set it is told the host, port and attempt number (1 to retryCount) before
     * each readCard call.
     */
    private IDecodeIDServerListener serverListener;


    /**
     * Reply from openIdentity, stored by the read task before any server is tried. readCard builds
     * its first frame to the server from these bytes, so readCard must not run before the card is
     * opened.
     */
    private ApduCommand lastResponse;

    /**
     * Bytes of the first successful A5 reply in a read. Later A5 requests in the same read are
     * answered from it without calling the host again, and startReading clears it.
     */
    private byte[] cachedInfo;
    private String tag = "NfcIDCardReader";


    /**
     * Result of the latest read: 0 on success, otherwise the last failure code set by the card,
     * server or auth steps. It stays -7 until a read sets another value, and the task's finally
     * reports it.
     */
    private int errorCode = -7;

    /**
     * Takes the context and ReaderConfig from the host. With a non-null config it also fills
     * device fields and sets up ReaderManager and CardDataStore.
     */
    public NfcIdCardReader(ReaderHost host) {
        this.host = host;
        this.managerInfo = host.getManagerInfo();
        this.context = host.getmContext();
        if (managerInfo != null) {
            // The config description is taken as a hex string of the key bytes used to decrypt F2
            // and F5 replies.
            this.sessionKey=com.renletro.cv.ByteUtil.hexToBytes(managerInfo.getDescription());

            // getAppPackageName reads context, so context must be assigned above before this call.
            this.managerInfo.setSerialNumber(this.getAppPackageName());
            this.managerInfo.setDeviceKey(DeviceHelper.INSTANCE.getDeviceKey(context));
            this.managerInfo.setAuthToken(DeviceHelper.INSTANCE.getAuthToken(context));
            this.managerInfo.setSignature(DeviceHelper.INSTANCE.getSignature(context));
            this.managerInfo.setSessionKey(DeviceHelper.getSessionKey());
            this.managerInfo.setChallenge(DeviceHelper.INSTANCE.getChallenge(context));
            // The session key, device fields and server manager come from managerInfo. With a null
            // managerInfo, readerManager and sessionKey stay null, and a later read fails on them.
            this.readerManager = ReaderManager.getInstance().init(managerInfo);
            CardDataStore.INSTANCSE.init(context, managerInfo);
        }
    }

    /**
     * Static, so it is shared by every instance: while one read task runs, any startReading call
     * in the process returns without queuing another. Only the task's finally clears it.
     */
    private static boolean reading = false;
    /**
     * The read task calls notifyAll on this object when it ends, on success and on failure, so a
     * caller can wait here for a read to finish.
     */
    public Object lock = new Object();
    private ReaderHost host;
    private ReaderConfig managerInfo;
    private Context context;

    /**
     * Connects the SAM link with the current config and returns its code, where 0 means connected.
     * The local errorCode only shadows the field; readCard copies a failure into the field itself.
     */
    private int connectSam(SamConnection sam) {
        int errorCode = sam.connect(managerInfo);
        Logger2.debug(tag, "connect sam:" + sam.getServer().getHost() + ",result: " + errorCode);
        Logger2.info(tag, "connect sam result: " + errorCode);
        return errorCode;
    }

    /**
     * Relays one read through one server. It sends the current frame, then acts on the reply's
     * command byte. F2 and F5 end the read with data. A4 and A5 are passed to the card through the
     * host, and their replies become the next frame. For any other byte the same frame is sent
     * again. It returns null on failure with errorCode set, and -99 on any exception.
     */
    private byte[] readCard(ServerAddress address) {
        Logger2.info(tag, "readid");
        // A new connection is made for each call and closed in finally, so every server attempt
        // and retry starts fresh.
        SamConnection sam = new SamConnection(null);
        try {
            sam.setServer(address);
            int errorCode = connectSam(sam);
            if (errorCode != 0) {
                this.errorCode = errorCode;
                return null;
            }
            // The first frame sent is rebuilt from the card's open reply. A null lastResponse
            // throws here and ends as -99.
            ApduCommand last = new ApduCommand();
            last.parse(lastResponse.getBytes());
            // stateChanged ignores values that are not above the current state, so these calls
            // (11, 13, 15, 16) can only raise it.
            stateChanged(11);
            // The second argument is a progress value that rises through a read: 0 at start, 10,
            // 30, 50, 75 and 100 on success.
            host.handlerMessage(10001, 30);// 连接服务器成功
            ApduCommand response;

            // The loop only ends through a return: a data reply, a failure, or an exception caught
            // below.
            while (true) {
                byte[] cmd = last.getBytes();
                Logger2.debug("Sent to Server:" + com.renletro.cv.ByteUtil.toHexString(cmd, 0, 0, cmd.length));
                Logger2.info(tag, "Sent to Server");
                response = sam.transceive(last);
                Logger2.info(tag, "Recive from Server");
                if (response == null) {
                    Logger2.error(tag, "SAM ERROR:" + (response != null ? Integer.toHexString(response.getStatus()) : ""));
                    errorCode = -10012;
                    this.errorCode = errorCode;
                    return null;
                }
                // Any non-zero status from the server fails this server's attempt with -10317. The
                // caller may then retry or move to another server.
                if (response.getStatus() != 0) {
                    Logger2.error("Recive from Server:" + com.renletro.cv.ByteUtil.toHexString(response.getBytes(), 0, 0, response.getBytes().length));
                    Logger2.error(tag, "SAM ERROR:" + (response != null ? Integer.toHexString(response.getStatus()) : ""));
                    errorCode = -10317;
                    this.errorCode = errorCode;
                    Logger2.debug("Recive from Server:" + com.renletro.cv.ByteUtil.toHexString(response.getBytes(), 0, 0, response.getBytes().length));

                    return null;
                }
                Logger2.debug("Recive from Server:" + com.renletro.cv.ByteUtil.toHexString(response.getBytes(), 0, 0, response.getBytes().length));
                byte next = response.getCommand();
                // F2 carries the final card data, decrypted only when the config is secure and has
                // a non-empty description as key.
                if (next == (byte) 0xf2) {
                    stateChanged(16);
                    if (managerInfo.isSecure()&& managerInfo.getDescription() != null && !managerInfo.getDescription().equals("")) {
                        sessionKey=com.renletro.cv.ByteUtil.hexToBytes(managerInfo.getDescription());
                        return crypto.decrypt(response.getData(), sessionKey);
                    }
                    return response.getData();
                }
                // F5 also ends the read, but its data is always decrypted and plainMode is set.
                // parseCardData then reads the result as text, not as fixed offsets.
                if (next == (byte) 0xF5) {
                    plainMode = true;
                    stateChanged(16);
                    sessionKey=com.renletro.cv.ByteUtil.hexToBytes(managerInfo.getDescription());
                    byte[] dat = crypto.decrypt(response.getData(), sessionKey);
                    Logger2.debug(new String(dat, "UTF-8"));
                    return dat;

                }
                // A4 asks for card authentication. The whole server frame goes to the host, and a
                // reply with status 0 becomes the next frame sent.
                if (next == (byte) 0xA4) {
                    stateChanged(13);
                    Logger2.debug("Reader AuthID");
                    ApduCommand a4 = authenticate(response.getBytes());
                    host.handlerMessage(10001, 50);
                    if (a4 != null && a4.getStatus() == 0) {
                        last = a4;
                    } else {
                        // readFailed stops both the retry loop and the server rotation in the read
                        // task, because a card-side failure would repeat on any server. A null
                        // host reply gives -10113, and a bad status gives -10115.
                        readFailed = true;
                        Logger2.error("Reader A4 ERROR");
                        if (a4 != null) {
                            errorCode = -10115;
                        } else {
                            errorCode = -10113;
                        }
                        this.errorCode = errorCode;

                        return null;
                    }
                } else if (next == (byte) 0xA5) {
                    stateChanged(15);
                    Logger2.info("Reader ReadInfo");

                    // A second A5 within the same read reuses the cached reply and skips the card.
                    // Progress is still reported as 75.
                    if (cachedInfo != null) {
                        last.parse(cachedInfo);
                        host.handlerMessage(10001, 75);
                        continue;
                    }
                    // At most two tries, and it retries only while the host returns null. A reply
                    // with a bad status is not retried.
                    int trycount = 0;
                    ApduCommand ri = null;
                    while (ri == null && trycount < 2) {
                        Logger2.debug(tag, "A5Reader Try:" + trycount);
                        ri = exchangeReadInfo(response.getBytes());

                        trycount++;
                    }
                    host.handlerMessage(10001, 75);
                    if (ri != null && ri.getStatus() == 0) {
                        cachedInfo = ri.getBytes();
                        last = ri;
                    } else {
                        Logger2.error("Reader A5 ERROR:" + (ri != null ? Integer.toHexString(ri.getStatus()) : ""));
                        if (ri != null) {
                            errorCode = -10121;
                        } else {
                            // A null reply after both tries gives -10119, and a reply with a
                            // non-zero status gives -10121.
                            errorCode = -10119;
                        }
                        this.errorCode = errorCode;
                        return null;
                    }
                }
            }

        } catch (Exception e) {
            this.errorCode = -99;
            Logger2.debug("readid exception", e);
            return null;
        } finally {
            sam.close();
        }
    }


    /**
     * Sends the server's A4 frame to the card through host.authId and parses the reply as a frame.
     * A null reply yields null. A reply shorter than 6 bytes throws from arraycopy, and the
     * exception reaches readCard's catch as -99.
     */
    private ApduCommand authenticate(byte[] authArgs) throws Exception {
        Logger2.info(tag, "authid");
        byte[] ret = host.authId(authArgs);
        Logger2.info(tag, "authid end");
        ApduCommand data = null;
        if (ret == null) {
            return null;
        }
        // datalen is the largest multiple of 16 not above length minus 7: a 40-byte reply gives
        // 33/16 = 2, so 32. Those 32 bytes from offset 6 are copied out and back to the same
        // offset before the whole array is parsed.
        int datalen = (ret.length - 7) / 16 * 16;
        byte[] datbuf = new byte[datalen];
        System.arraycopy(ret, 6, datbuf, 0, datalen);
        System.arraycopy(datbuf, 0, ret, 6, datalen);
        data = new ApduCommand();
        data.parse(ret);
        return data;
    }

    /**
     * Same framing as authenticate, for A5 requests through host.readInfo. readCard calls it up to
     * twice and caches the first good result.
     */
    private ApduCommand exchangeReadInfo(byte[] authArgs) throws Exception {
        Logger2.info(tag, "readinfo");
        byte[] ret = host.readInfo(authArgs);
        Logger2.info(tag, "readinfo end");
        ApduCommand data = null;
        if (ret == null) {
            return null;
        }
        int datalen = (ret.length - 7) / 16 * 16;
        byte[] datbuf = new byte[datalen];
        System.arraycopy(ret, 6, datbuf, 0, datalen);
        System.arraycopy(datbuf, 0, ret, 6, datalen);
        data = new ApduCommand();
        data.parse(ret);
        return data;
    }

    /**
     * Opens the card through host.openId with no arguments, framing the reply the same way as
     * authenticate. The "openid end" log appears only when a reply came back.
     */
    private ApduCommand openIdentity() throws Exception {
        Logger2.info(tag, "openid");
        byte[] ret = host.openId();
        ApduCommand data = null;
        if (ret == null) {
            return null;
        }
        int datalen = (ret.length - 7) / 16 * 16;
        byte[] datbuf = new byte[datalen];
        System.arraycopy(ret, 6, datbuf, 0, datalen);
        System.arraycopy(datbuf, 0, ret, 6, datalen);
        data = new ApduCommand();
        data.parse(ret);
        Logger2.info(tag, "openid end");
        return data;
    }

    /**
     * Highest progress state reported in the current read. The read task resets it to 0 before
     * raising it to 10.
     */
    int state;


    /**
     * Keeps the maximum. For example, once the state is 15, a later call with 13 leaves it at 15.
     */
    @Override
    public void stateChanged(int newState) {
        if (newState <= state)
            return;
        state = newState;
    }

    /**
     * Text of the last F5 reply, returned by getDecodedText. It keeps that value until a later F5
     * read replaces it, and is empty before any.
     */
    private String decodedText = "";
    private boolean plainMode = false;
    /**
     * Rebuilt from the config description on each F2 or F5 reply, so a changed description takes
     * effect on the next read.
     */
    private byte[] sessionKey;

    /**
     * Limit in seconds on the server rotation, counted from just before the server loop. It is
     * checked only at the start of each pass, so an attempt already running is not cut short.
     */
    public void setTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;

    }

    public void setServerListener(IDecodeIDServerListener listener) {
        this.serverListener = listener;
    }

    List<ServerAddress> servers = new ArrayList<ServerAddress>();
    /**
     * Number of readCard calls per server in one pass, each with a fresh connection.
     */
    public int retryCount = 3;
    /**
     * Set by readCard when the card rejects an A4 or A5 step; the read task stops trying servers
     * once it is true.
     */
    private boolean readFailed;
    private ReaderManager readerManager;

    private int timeoutSeconds = 14;

    /**
     * Builds an IdentityCardZ from the final reply and hands it to host.readIDSuccess. It uses
     * text parsing in plain mode and JSON for the china_mobile title. Otherwise it reads fixed
     * offsets: a 256-byte info block from offset 3, a photo length at 260, the photo from 262, and
     * an optional 16-byte dn. The caller passes only replies of 1024 bytes or more, which covers
     * every fixed offset read before the photo.
     */
    public void parseCardData(byte[] dat) {
        Logger2.info(tag, "readIDSuccess");
        host.handlerMessage(10001, 100);
        IdentityCardZ ic = new IdentityCardZ();
        // With no key in the description, the raw reply is also kept undecoded alongside the
        // parsed fields.
        if (managerInfo.getDescription() == null || managerInfo.getDescription().equals("")) {
            ic.originalStringNotDecode = new String(dat);
            ic.originalBytesNotDecode = dat;
        }
        // plainMode is set by the 0xF5 reply and cleared when the next read starts.
        if (plainMode) {
            decodedText = new String(dat);
            Logger2.debug(tag, decodedText);
            ic = IData.parse(decodedText);
            Logger2.info(tag, "readIDSuccess done");
        } else {
            // The 256-byte info block starts at offset 3. In the JSON branch it is kept only as
            // originalBytes.
            byte[] bytAppInfo = new byte[256];
            System.arraycopy(dat, 3, bytAppInfo, 0, 256);
            // In this branch the whole reply is parsed as JSON, not as fixed offsets. A JSON error
            // fails the read.
            if (managerInfo.getDefaultTitle().equals("china_mobile")) {
                try {
                    String strFpr = new String(dat, "UTF-8");
                    JSONObject jsonFpr = new JSONObject(strFpr);
                    ic.originalString = IData.encode(dat);
                    ic.originalBytes = bytAppInfo;
                    ic.name = jsonFpr.getString("name");
                    ic.address = jsonFpr.getString("address");
                    ic.authority = jsonFpr.getString("authority");
                    ic.birth = jsonFpr.getString("birth");

                    ic.birthPrim = ic.formatBirth(jsonFpr.getString("birth"));
                    ic.cardNo = jsonFpr.getString("cardNo");
                    ic.ethnicity = jsonFpr.getString("ethnicity");
                    ic.period = jsonFpr.getString("period");
                    ic.periodPrim = jsonFpr.getString("period");
                    ic.gender = jsonFpr.getString("sex");
                    ic.avatar = ImageDecoder.decode(jsonFpr.getString("picture"));
                    ic.dn = jsonFpr.getString("dn");
                    ic.UUID=jsonFpr.getString("UUID");
                    ic.nfcSignature=jsonFpr.getString("nfcSignature");
                    ic.timeTag=jsonFpr.getString("timeTag");

                } catch (JSONException e) {
                    // This escapes parseCardData and is caught by the read task's catch, so the
                    // read is reported as -99.
                    throw new IllegalStateException("card data is not the expected JSON", e);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // IdentityCardZ.extract reads the card type field from the info block. "I" and "J"
                // select their own field layouts, and any other value, including null, uses
                // IdInfoParser.
                String strCardType = IdentityCardZ.extract(bytAppInfo, 0xf8,
                        2);
                if (strCardType != null && strCardType.equals("I")) {
                    Map<String, String> fpr = IdentityCardZ.extractFPRIDInfo(
                            bytAppInfo, null);
                    ic.originalString = IData.encode(dat);
                    ic.originalBytes = bytAppInfo;
                    ic.idType = "I";

                    ic.chineseName = fpr.get("ID_CHINESE_NAME");
                    ic.englishName = fpr.get("ID_NAME");
                    ic.authorityCode = fpr.get("ID_ASSIGN_ORG");
                    ic.birth = fpr.get("ID_BIRTHDAY");
                    ic.birthPrim = ic.formatBirth(fpr
                            .get("ID_BIRTHDAY"));
                    ic.cardNo = fpr.get("ID_NUMBER");
                    ic.nationality = fpr.get("ID_NATION_NAME");

                    ic.gender = fpr.get("ID_GENDER_NAME");

                    ic.issuanceDate = fpr.get("ID_VALID_FROM");
                    ic.expiryDate = fpr.get("ID_VALID_TO");
                    ic.idCardVersion = fpr.get("ID_VERSION");
                } else if (strCardType!=null && strCardType.equals("J")) {
                    Map<String, String> gat = IdentityCardZ.extractGATIDInfo(bytAppInfo, null);
                    ic.originalString=IData.encode(dat);
                    ic.originalBytes=bytAppInfo;
                    ic.idType="J";
                    ic.CertType="J";
                    ic.name = gat.get("ID_NAME");
                    ic.address= gat.get("ID_ADDRESS");
                    ic.authority= gat.get("ID_ASSIGN_ORG");
                    ic.birth=gat.get("ID_BIRTHDAY");
                    ic.birthPrim=ic.formatBirth(gat.get("ID_BIRTHDAY"));
                    ic.cardNo = gat.get("ID_NUMBER");
                    ic.PassCardNo = gat.get("ID_ACESSNUM");
                    ic.PassNu = gat.get("ID_SIGNNUM");
                    // period joins the two dates with a hyphen, and periodPrim is the formatted
                    // form of the same two dates.
                    ic.period=gat.get("ID_VALID_FROM")+"-"+gat.get("ID_VALID_TO");
                    DebugLog.log(ic.period);
                    ic.periodPrim = ic.formatPeriod(gat.get("ID_VALID_FROM"),gat.get("ID_VALID_TO"));
                    ic.gender = gat.get("ID_GENDER_NAME");
                    ic.periodStart=gat.get("ID_VALID_FROM");
                    ic.periodEnd=gat.get("ID_VALID_TO");
                    // For "J" cards the UUID comes from the config's country value and timeTag
                    // from DeviceHelper, not from the card bytes.
                    ic.UUID = managerInfo.getCountry();
                    ic.timeTag = DeviceHelper.INSTANCE.getTimeTag();
                } else {
                    Map<String, String> prc = IdInfoParser
                            .parse(bytAppInfo, null);
                    // Unlike the "I" and "J" cases, originalString here encodes only the 256-byte
                    // info block, not the whole reply.
                    ic.originalString = IData.encode(bytAppInfo);
                    ic.originalBytes = bytAppInfo;
                    ic.name = prc.get("ID_NAME");
                    ic.address = prc.get("ID_ADDRESS");
                    ic.authority = prc.get("ID_ASSIGN_ORG");
                    ic.birth = prc.get("ID_BIRTHDAY");
                    ic.birthPrim = ic.formatBirth(prc.get("ID_BIRTHDAY"));
                    ic.cardNo = prc.get("ID_NUMBER");
                    ic.ethnicity = prc.get("ID_NATION_NAME");
                    ic.period = prc.get("ID_VALID_FROM") + "-"
                            + prc.get("ID_VALID_TO");
                    ic.periodPrim = ic.formatPeriod(
                            prc.get("ID_VALID_FROM"), prc.get("ID_VALID_TO"));
                    ic.gender = prc.get("ID_GENDER_NAME");

                }
                // Little-endian 16-bit length at offsets 260 and 261. For example, bytes 0x00 then
                // 0x04 give 0 + (4 << 8) = 1024.
                int picLen = (dat[260] & 0xff) + ((dat[261] & 0xff) << 8);
                Logger2.info(tag, "len: " + picLen);
                // The photo starts at 0x106 (262). If the length runs past the reply, success is
                // still reported, but with no avatar and no dn.
                if (picLen > dat.length - 0x106) {
                    Logger2.error(tag, "photo length out of range: " + picLen);
                    host.readIDSuccess(ic);
                    return;
                }
                byte[] bytPhoto = new byte[picLen];
                System.arraycopy(dat, 0x106, bytPhoto, 0, picLen);
                ic.avatar = bytPhoto;
                // dn is read only if 3 bytes plus 16 more follow the photo. With picLen 1024 it
                // starts at 262 + 1024 + 3 = 1289, so the reply needs at least 1305 bytes.
                if (dat.length >= 0x106 + picLen + 3 + 16) {
                    byte[] bytDN = new byte[16];
                    System.arraycopy(dat, 0x106 + picLen + 3, bytDN, 0, 16);
                    ic.dn = com.renletro.cv.ByteUtil.toHexString(bytDN, 0, 0, 16);
                    Logger2.debug(ic.dn);
                }
            }

        }
        host.readIDSuccess(ic);
    }

    /**
     * Time is measured from the start of the read task, so opening and authenticating the card
     * count toward it. A slower success stores the next server's index, wrapping to 0, instead of
     * this one.
     */
    private final long fastReadMillis = 3000;// 3000毫秒内读取完成时选择此服务器为首选服务器。

    /**
     * One thread, so queued reads run one after another and the per-read fields are only touched
     * from that thread during a read.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ApduCrypto crypto = new ApduCrypto();

    /**
     * Returns the package name as seen by the PackageManager, or null when the lookup throws
     * NameNotFoundException.
     */
    public String getAppPackageName() {
        String packageName = context.getPackageName();
        String appPackageName = null;
        try {
            appPackageName = context.getPackageManager().getApplicationInfo(packageName,
                    0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appPackageName;
    }

    public String getDecodedText() {
        return decodedText;
    }

    /**
     * Created once on the first call and reused, so every read runs the same task object.
     */
    private Runnable readTask;

    /**
     * Progress 0 is sent and cachedInfo cleared before the reading check, so these happen even
     * when a read is already running and the call returns early.
     */
    public void startReading() {
        Logger2.info(tag, "调用非接方式读身份证");
        host.handlerMessage(10001, 0);// 开始调用读身份证
        cachedInfo = null;
        if (reading)
            return;
        reading = true;
        if (readTask == null)
            readTask = new Runnable() {

                @Override
                public void run() {
                    // The OTG device is reset before each read.
                    OtgDevice.getInstance().reset();
                    long timeStart = System.currentTimeMillis();
                    try {
                        state = 0;
                        plainMode = false;
                        stateChanged(10);
                        boolean opened=false;
                        // The card is opened at most three times. A null reply, a non-zero status,
                        // or data that is null, empty or 2 bytes long counts as a failure. A reply
                        // with bytes gives -10106 and no reply gives -10104. The third failure is
                        // reported and ends the task.
                        for(int i=0;i<3;i++) {
                            lastResponse = openIdentity();
                            host.handlerMessage(10001, 10);//打开身份证完成
                            if(lastResponse==null||lastResponse.getStatus()!=0||lastResponse.getData()==null||
                                    lastResponse.getData().length==0||lastResponse.getData().length==2){
                                if(lastResponse!=null&&lastResponse.getBytes().length>0){
                                    errorCode = -10106;
                                    Logger2.error(tag, com.renletro.cv.ByteUtil.toHexString(lastResponse.getBytes(), 0, 0, lastResponse.getBytes().length));
                                }else{
                                    Logger2.error(tag, "OPENID REUTN NULL");
                                    errorCode = -10104;
                                    Logger2.error(tag, "打开身份证: 失败null");
                                }
                            }else{
                                opened=true;
                                break;
                            }
                            if(i==2){
                                Logger2.error(tag, "打开身份证: 失败");
                                host.handlerError(errorCode);
                                return;
                            }
                        }
                        if (!opened) {
                            return;
                        }

                        // A non-zero result from authentication is reported as the read's error
                        // code as it is.
                        int authResult = AuthHelper.INSTANCE.authenticate(managerInfo);

                        if (authResult != 0) {
                            Logger2.info(tag, "reqAuth : " + authResult);
                            errorCode = authResult;
                            host.handlerError(errorCode);
                            return;
                        }
                        // The saved index is the first server tried. lastIdx is the one just
                        // before it, wrapping to the end, and marks where rotation stops. With 4
                        // servers and saved index 2 the order is 2, 3, 0, 1; the times limit below
                        // caps it at three passes.
                        List<ServerAddress> servers = managerInfo.getCards();
                        int lastSuccess = readerManager.getServerIndex(context);
                        int lastIdx = lastSuccess > 0 ? lastSuccess - 1 : servers.size() - 1;
                        int cardIdx = lastSuccess;

                        ServerAddress server = new ServerAddress();
                        long rotationStart = System.currentTimeMillis();

                        // An empty server list fails with -10010 before any server is contacted.
                        if (servers.size() == 0) {
                            errorCode = -10010;
                            host.handlerError(errorCode);
                            return;
                        }
                        readFailed = false;
                        int times = 0;
                        int selects = 0;
                        boolean done = false;
                        boolean timedOut = false;

                        while (!readFailed) {
                            if (System.currentTimeMillis() - rotationStart > timeoutSeconds * 1000) {
                                timedOut = true;
                                break;
                            }

                            // The first pass uses the saved index modulo the list size. Each later
                            // pass moves to the next server, wrapping at the end, and stops after
                            // reaching lastIdx.
                            if (times == 0) {
                                server = servers.get(cardIdx % servers.size());
                            } else if (selects >= 1) {
                                if (cardIdx == lastIdx)
                                    break;
                                cardIdx++;
                                if (cardIdx >= servers.size()) {
                                    cardIdx = 0;
                                }
                                Logger2.debug(tag, "服务器" + " [" + server.getHost() + "] 已经失败，切换到下一个服务器");
                                server = servers.get(cardIdx % servers.size());
                                selects = 0;
                            }
                            Logger2.debug("当前使用的服务地址" + " [" + server.getHost() + ":" + server.getPort() + "]");
                            times++;
                            Logger2.debug("正在读取" + ":" + times + "次");
                            for (int j = 0; (j < retryCount) && !readFailed; j++) {

                                if (serverListener != null)
                                    serverListener.getThisServer(server.getHost(), server.getPort(), j + 1);
                                byte[] idData = readCard(server);
                                // A reply counts as card data only when it has at least 1024
                                // bytes. A shorter non-null reply leaves errorCode as it was and
                                // another attempt follows.
                                if (idData != null && idData.length >= 1024) {
                                    parseCardData(idData);
                                    errorCode = 0;
                                    long timeCost = System.currentTimeMillis();
                                    timeCost -= timeStart;
                                    Logger2.info(tag, "耗时：" + timeCost + "-" + cardIdx);
                                    if (timeCost < fastReadMillis)
                                        readerManager.saveServerIndex(context, cardIdx);
                                    else
                                        readerManager.saveServerIndex(context, cardIdx + 1 < servers.size() ? cardIdx + 1 : 0);
                                    done = true;
                                    break;
                                }
                                if (-10104 == errorCode)
                                    break;
                            }
                            selects++;
                            // The rotation stops on success, on an open-card failure code, on an
                            // empty list, on any positive code, or after three passes. Negative
                            // server failures such as -10012 or -10317 move on to the next server.
                            if (errorCode == -10106 || errorCode == -10104 || errorCode == -10010
                                    || errorCode > 0 || errorCode == 0 || times >= 3)
                                break;
                        }
                        // When the rotation did not succeed and the manager config has a non-empty
                        // label, each preset address is tried once. Here a reply must be longer
                        // than 1024 bytes. A success saves the index last used in the rotation.
                        if (!done) {

                            if (readerManager.getConfig().getLabel() != null && !readerManager.getConfig().getLabel().equals("")) {
                                List<ServerAddress> preServers = new ArrayList<ServerAddress>(readerManager.getConfig().getPastCards());
                                for (int i = 0; i < preServers.size(); i++) {
                                    Logger2.debug("预设地址");
                                    // preset addresses are skipped once the time limit was reached
                                    if (timedOut)
                                        break;
                                    byte[] idData = readCard(preServers.get(i));
                                    if (idData != null && idData.length > 1024) {
                                        parseCardData(idData);
                                        errorCode = 0;
                                        done = true;
                                        readerManager.saveServerIndex(context, cardIdx);
                                        break;
                                    }
                                }
                            }

                            // Only if the preset addresses also fail is the last error code
                            // reported.
                            if (!done)
                                host.handlerError(errorCode);
                        }

                    } catch (Exception e) {
                        Logger2.debug("idread excepion", e);
                        errorCode = -99;
                        host.handlerError(errorCode);
                    } finally {
                        // Every other result, including success, is sent to
                        // DeviceHelper.reportResult. Then waiters on lock are woken and reading is
                        // cleared so the next startReading can queue a read.
                        if (errorCode != -10007) {
                            DeviceHelper.reportResult(errorCode, managerInfo);
                        }
                        try {
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        reading = false;
                    }
                }
            };
        executor.execute(readTask);
    }

    int sessionFlag = 0;

    final Object syncLock = new Object();
}
