/*
 * Reads an identity card through an attached reader. It opens the card, relays packets between the
 * reader and a remote SAM service across a list of servers, and parses the final card packet into
 * an IdentityCardZ for IdInfoListener. readWithTimeout runs readIdCard on its own thread.
 * readIdCard retries across servers and calls transact, which starts a TransmitThread and waits on
 * the shared lock until that thread notifies. The exchange state in lastPacket, rawCardData and
 * retryServer is shared between these threads. Other public methods send a single command to the
 * reader, after checkConnected requires reader state 3.
 */
package com.renletro.reader;

import android.content.Context;
import android.util.Base64;

import com.renletro.cu.ApduCommand;
import com.renletro.cv.ApduCrypto;
import com.renletro.cv.ByteUtil;
import com.renletro.cv.IdInfoParser;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.IData;
import com.renletro.icardreader.tools.ICCardType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备驱动
 */
public class IdCardDriver {
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private CardReader reader = null;
    private Context context;
    /**
     * Monitor shared by transact and TransmitThread: transact waits on it and the transmit thread
     * notifies it when it ends.
     */
    private Object lock = new Object();
    private IdInfoListener idListener;
    private IDecodeIDServerListener decodeListener;
    private ReaderStateListener stateListener;
    private CardTransport retryListener;
    /**
     * Packet being exchanged. readIdCard sets it from the card-open reply, and TransmitThread
     * replaces it with each SAM and reader reply, so two threads write it.
     */
    private ApduCommand lastPacket;
    /**
     * Full bytes of the last card-open reply. TransmitThread parses them back into lastPacket as
     * the first packet it sends to the SAM.
     */
    private byte[] rawCardData;
    private String cachedSerial = "";
    private boolean stopped;
    public int retryCount = 3;
    public String readerName = "";
    /**
     * Number of consecutive attempts on one server before readIdCard moves to the next server in
     * the list.
     */
    public int maxRetry = 2;
    /**
     * Set by parseCardData from a -11 reply, or from outside through setSerialId.
     */
    private String serialId = "";
    /**
     * Key bytes taken from the hex text of settings.getDescription(). They are read again from the
     * config before each decryption in parseCardData.
     */
    private byte[] cryptKey;
    private ReaderManager manager;
    private ReaderConfig settings;
    /**
     * Set by the transmit thread when the reader answers a relayed packet with status 1. The next
     * pass of the server loop then reopens the card before it calls transact.
     */
    private boolean retryServer;
    /**
     * Limit on the total read time. A successful read under 2000 ms keeps the current server index
     * for next time; a slower one saves the following index.
     */
    private final long timeoutMillis = 2000l;
    private Thread readThread;

    /**
     * Slot byte put in front of transmitted APDUs and sent with power on and off. setSlotType
     * changes it; it starts at 0x00.
     */
    private byte slotType = 0x00;

    /**
     * otgReader must be non-null, because setStateAdapter is called on it directly. The
     * description of readerConfig is parsed as hex into the initial key.
     */
    public IdCardDriver(Context context, IdInfoListener idInfoListener, ReaderStateListener stateAdapter, CardTransport retryAdapter, ReaderConfig readerConfig, CardReader otgReader) {
        this.idListener = idInfoListener;
        this.stateListener = stateAdapter;
        this.retryListener = retryAdapter;
        this.settings = readerConfig;
        this.context = context;
        // Must run after settings and stateListener are assigned, because initManager reads both.
        initManager();
        cryptKey = ByteUtil.hexToBytes(readerConfig.getDescription());
        this.reader = otgReader;
        this.reader.setStateAdapter(stateListener);
    }


    /**
     * Runs one SAM exchange on a TransmitThread and blocks until that thread signals the lock,
     * then returns the thread's result code. Returns -10102 when there is no reader. If the wait
     * is interrupted, the value returned is whatever the thread has set so far, which starts at
     * -10007.
     */
    private int transact(SamConnection sam) {
        if (reader == null) {
            return -10102;
        }
        TransmitThread ct = new TransmitThread(reader, sam);
        try {
            // The thread notifies from its own finally block, so every path through run() releases
            // this wait. It is started under the lock, so its notify cannot come before the wait.
            synchronized (lock) {
                ct.start();
                lock.wait();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Interrupting the thread and closing the reader's ID session run on every exit,
            // including an interrupted wait.
            ct.interrupt();
            reader.closeId();
        }
        return ct.getResult();
    }

    /**
     * Decodes a final card packet and hands the result to idListener on the calling thread, which
     * during a read is the transmit thread. Commands -12 and -11 are always decrypted with the key
     * from the config description. Other commands are decrypted only when the config is secure and
     * has a non-empty description. A -11 reply is treated as serial text, passed to IData.parse
     * and reported with no further parsing.
     */
    private void parseCardData(ApduCommand pkg) {
        byte[] dataTmp;
        if (pkg.getCommand() == -12) {
            cryptKey = ByteUtil.hexToBytes(settings.getDescription());
            ApduCrypto cryp = new ApduCrypto();
            dataTmp = cryp.decrypt(pkg.getData(), cryptKey);
        } else if (pkg.getCommand() == -11) {
            cryptKey = ByteUtil.hexToBytes(settings.getDescription());
            ApduCrypto cryp = new ApduCrypto();
            dataTmp = cryp.decrypt(pkg.getData(), cryptKey);
            serialId = new String(dataTmp);
            Logger2.debug("ReadIDCardDriver", serialId);
            if (idListener != null) {
                idListener.idInfo(IData.parse(serialId));
            }
            return;
        } else if (settings.isSecure() && settings.getDescription() != null && !settings.getDescription().equals("")) {
            //根据服务器返回的信息选择解密
            cryptKey = ByteUtil.hexToBytes(settings.getDescription());
            ApduCrypto cryp = new ApduCrypto();
            dataTmp = cryp.decrypt(pkg.getData(), cryptKey);
        } else {
            //默认直接使用返回的数据进行处理
            dataTmp = pkg.getData();
        }


        IdentityCardZ idObj = new IdentityCardZ();

        // Structured parsing needs a non-empty description. Without one, the else branch reports
        // the packet data undecoded in the NotDecode fields.
        if (settings.getDescription() != null && !settings.getDescription().equals("")) {
            // In this branch the decoded bytes are read as UTF-8 JSON and each field comes from a
            // named key. A missing key raises JSONException, which is rethrown as
            // IllegalStateException and turns the read into -99 in the transmit thread.
            if (settings.getEffectiveTitle().equals("china_mobile")) {
                byte[] idcardbyte = new byte[256];
                // Like the binary branch, this copies 256 bytes from offset 3, so dataTmp needs at
                // least 259 bytes here.
                System.arraycopy(dataTmp, 3, idcardbyte, 0, 256);
                try {
                    String idcard = new String(dataTmp, "UTF-8");
                    Logger2.info(idcard);
                    JSONObject jsonObject = new JSONObject(idcard);
                    idObj.originalString = IData.encode(dataTmp);
                    idObj.originalBytes = idcardbyte;
                    idObj.name = jsonObject.getString("name");
                    idObj.address = jsonObject.getString("address");
                    idObj.authority = jsonObject.getString("authority");
                    idObj.birth = jsonObject.getString("birth");
                    idObj.birthPrim = idObj.formatBirth(jsonObject.getString("birth"));
                    idObj.cardNo = jsonObject.getString("cardNo");
                    idObj.ethnicity = jsonObject.getString("ethnicity");
                    idObj.period = jsonObject.getString("period");
                    // period must hold a '-' so that the split yields both a start and an end.
                    String period[] = idObj.period.split("-");
                    idObj.periodStart = period[0];
                    idObj.periodEnd = period[1];
                    idObj.periodPrim = idObj.formatPeriod(idObj.periodStart, idObj.periodEnd);
                    idObj.gender = jsonObject.getString("sex");

                    // The formatted values replace period and birth. A sex value of "1" becomes 男
                    // and any other value becomes 女.
                    idObj.period = idObj.periodPrim;
                    idObj.birth = idObj.birthPrim;
                    idObj.gender = idObj.gender.equals("1") ? "男" : "女";
                    // The picture key holds Base64 text, which is decoded into the avatar bytes.
                    idObj.avatar = Base64.decode(jsonObject.getString("picture"), Base64.DEFAULT);
                    idObj.dn = jsonObject.getString("dn");
                    idObj.UUID = jsonObject.getString("UUID");
                    idObj.nfcSignature = jsonObject.getString("nfcSignature");
                    idObj.timeTag = jsonObject.getString("timeTag");

                } catch (JSONException e) {
                    throw new IllegalStateException("card data is not the expected JSON", e);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // Binary layout: text fields at offsets 3 to 258, a 2-byte photo length at 260 and
                // 261, and the photo from 262. At least 262 bytes are required so that both length
                // bytes exist.
                if (dataTmp == null || dataTmp.length < 262) {
                    throw new IllegalStateException("card data too short: " + (dataTmp == null ? 0 : dataTmp.length));
                }
                byte[] idcardbyte = new byte[256];
                System.arraycopy(dataTmp, 3, idcardbyte, 0, 256);


                // A 2-character type read at offset 0xF8 of the text block selects the parser. "I"
                // uses extractFPRIDInfo, "J" uses extractGATIDInfo, and anything else, null
                // included, uses IdInfoParser.parse.
                String type = IdentityCardZ.extract(idcardbyte, 0xF8, 2);
                if (type != null && type.equals("I")) {
                    Map<String, String> itemValues = IdentityCardZ.extractFPRIDInfo(idcardbyte, null);
                    idObj.originalString = IData.encode(dataTmp);
                    idObj.originalBytes = idcardbyte;
                    idObj.idType = "I";
                    idObj.chineseName = itemValues.get("ID_CHINESE_NAME");
                    idObj.englishName = itemValues.get("ID_NAME");
                    idObj.authorityCode = itemValues.get("ID_ASSIGN_ORG");
                    idObj.birth = itemValues.get("ID_BIRTHDAY");
                    idObj.birthPrim = idObj.formatBirth(itemValues.get("ID_BIRTHDAY"));
                    idObj.cardNo = itemValues.get("ID_NUMBER");
                    idObj.nationality = itemValues.get("ID_NATION_NAME");
                    idObj.gender = itemValues.get("ID_GENDER_NAME");
                    idObj.issuanceDate = itemValues.get("ID_VALID_FROM");
                    idObj.expiryDate = itemValues.get("ID_VALID_TO");
                    idObj.idCardVersion = itemValues.get("ID_VERSION");

                } else if (type != null && type.equals("J")) {
                    Map<String, String> itemValues = IdentityCardZ.extractGATIDInfo(idcardbyte, null);
                    idObj.originalString = IData.encode(dataTmp);
                    idObj.originalBytes = idcardbyte;
                    idObj.idType = "J";
                    // The "J" result sets both idType and CertType. Its UUID comes from
                    // settings.getCountry() and its timeTag from DeviceHelper, not from the card
                    // bytes.
                    idObj.CertType = "J";
                    idObj.name = itemValues.get("ID_NAME");
                    idObj.address = itemValues.get("ID_ADDRESS");
                    idObj.authority = itemValues.get("ID_ASSIGN_ORG");
                    idObj.birth = itemValues.get("ID_BIRTHDAY");
                    idObj.birthPrim = idObj.formatBirth(itemValues.get("ID_BIRTHDAY"));
                    idObj.cardNo = itemValues.get("ID_NUMBER");
                    idObj.PassCardNo = itemValues.get("ID_ACESSNUM");
                    idObj.PassNu = itemValues.get("ID_SIGNNUM");
                    idObj.period = itemValues.get("ID_VALID_FROM") + "-" + itemValues.get("ID_VALID_TO");
                    DebugLog.log(idObj.period);
                    idObj.periodPrim = idObj.formatPeriod(itemValues.get("ID_VALID_FROM"), itemValues.get("ID_VALID_TO"));
                    idObj.gender = itemValues.get("ID_GENDER_NAME");

                    idObj.periodStart = itemValues.get("ID_VALID_FROM");
                    idObj.periodEnd = itemValues.get("ID_VALID_TO");

                    idObj.UUID = settings.getCountry();
                    idObj.timeTag = DeviceHelper.INSTANCE.getTimeTag();


                } else {
                    Map<String, String> itemValues = IdInfoParser.parse(idcardbyte, null);
                    idObj.originalString = IData.encode(dataTmp);
                    idObj.originalBytes = idcardbyte;
                    idObj.name = itemValues.get("ID_NAME");
                    idObj.address = itemValues.get("ID_ADDRESS");
                    idObj.authority = itemValues.get("ID_ASSIGN_ORG");
                    idObj.birth = itemValues.get("ID_BIRTHDAY");
                    idObj.birthPrim = idObj.formatBirth(itemValues.get("ID_BIRTHDAY"));
                    idObj.cardNo = itemValues.get("ID_NUMBER");
                    idObj.ethnicity = itemValues.get("ID_NATION_NAME");
                    idObj.period = itemValues.get("ID_VALID_FROM") + "-" + itemValues.get("ID_VALID_TO");
                    DebugLog.log(idObj.period);
                    idObj.periodPrim = idObj.formatPeriod(itemValues.get("ID_VALID_FROM"), itemValues.get("ID_VALID_TO"));
                    idObj.gender = itemValues.get("ID_GENDER_NAME");

                    idObj.periodStart = itemValues.get("ID_VALID_FROM");
                    idObj.periodEnd = itemValues.get("ID_VALID_TO");
                }

                int index = 262;
                //照片长度：第 260、261 字节，低位在前
                int picLen = (dataTmp[260] & 0xff) + ((dataTmp[261] & 0xff) << 8);
                Logger2.debug("ReadIDCardDriver", "len: " + picLen);
                // The photo must fit after offset 262. With 1300 bytes of data, 1038 bytes remain,
                // so a length of 1024 is accepted and 1100 is rejected.
                if (picLen > dataTmp.length - index) {
                    throw new IllegalStateException("photo length " + picLen + " exceeds card data length " + dataTmp.length);
                }
                byte[] pic = new byte[picLen];
                System.arraycopy(dataTmp, index, pic, 0, pic.length);
                idObj.avatar = pic;

                // The 16-byte dn starts 3 bytes after the photo and is read only when present.
                // With picLen 1024, the data needs at least 262+1024+3+16 = 1305 bytes and the
                // copy starts at 1289. It is stored as 32 hex characters.
                if (dataTmp.length >= (picLen + index + 3 + 16)) {
                    byte[] dn = new byte[16];
                    System.arraycopy(dataTmp, index + picLen + 3, dn, 0, dn.length);
                    String dnStr = ByteUtil.toHexString(dn, 0, 0, 16);
                    idObj.dn = dnStr;
                    Logger2.debug(dnStr);
                }
            }
            // The listener receives the 256 text bytes, then the photo, then the whole object, in
            // that order.
            if (idListener == null) return;
            idListener.idInfoText(idObj.originalBytes);
            idListener.idImage(idObj.avatar);
            DebugLog.log("idImageLen:" + idObj.avatar.length);
            idListener.idInfo(idObj);
        } else {
            idObj.originalStringNotDecode = new String(pkg.getData());
            idObj.originalBytesNotDecode = pkg.getData();
            if (idListener == null) return;
            idListener.idInfo(idObj);
        }
    }


    /**
     * Gets the shared ReaderManager set up with settings and reports states 0 and then 4 to the
     * state listener.
     */
    private void initManager() {
        manager = ReaderManager.getInstance().init(settings);
        if (stateListener != null) {
            stateListener.stateChanged(0);
            stateListener.stateChanged(4);
        }
    }


    /**
     * Performs one full read and returns 0 on success or an error code. It advances the device
     * serial and stores it as the config password, sets read mode 2, then opens the card with
     * command -112. After authentication it walks the server list from the saved index, with up to
     * maxRetry tries per server. When that loop ends it falls back to the decode servers unless
     * the effective title is the excluded one. Any exception gives -99.
     */
    private int readIdCard() {
        long start = System.currentTimeMillis();
        OtgDevice.getInstance().nextSerial();
        String otgSerial = OtgDevice.getInstance().getSerial();
        Logger2.debug("OTG正在读取,流水号:" + otgSerial);
        settings.setPassword(otgSerial);
        settings.setReadMode(2);
        settings.setFirmwareVersion("");
        lastPacket = null;
        rawCardData = null;

        stateListener.stateChanged(10);
        //打开身份证
        lastPacket = reader.transCmd(new ApduCommand().setCommand((byte) -112).setStatus((byte) 0));
        // Opening fails when there is no reply, the status is nonzero, or the data is empty or
        // exactly 2 bytes long. -10104 means no usable reply bytes; -10106 means a reply came back
        // and its bytes are logged.
        if (lastPacket == null || lastPacket.getStatus() != 0 || (lastPacket.getData() == null || lastPacket.getData().length == 0 || lastPacket.getData().length == 2)) {
            Logger2.error("ReadIDCardDriver", "打开身份证: 失败");
            if (lastPacket == null || lastPacket.getBytes().length <= 0) {
                Logger2.error("ReadIDCardDriver", "OPENID REUTN NULL");
                return -10104;
            } else {
                Logger2.error("ReadIDCardDriver", ByteUtil.toHexString(lastPacket.getBytes(), 0, 0, lastPacket.getBytes().length));
                return -10106;
            }
        }
        // A copy of the whole reply is kept, because the transmit thread parses it again as its
        // first packet.
        rawCardData = new byte[lastPacket.getBytes().length];
        System.arraycopy(lastPacket.getBytes(), 0, rawCardData, 0, rawCardData.length);
        Logger2.info("打开身份证: 成功");


        // conn is closed after each transact and again in the finally block.
        SamConnection conn = new SamConnection(stateListener);
        try {
            if (manager == null) {
                return -10010;
            }
            // Any nonzero authentication result is returned unchanged.
            int tav = AuthHelper.INSTANCE.authenticate(settings);
            if (tav != 0) {
                Logger2.error("ReadIDCardDriver", "reqAuth : " + tav);
                return tav;
            }

            List<ServerAddress> serverList = settings.getCards();
            if (serverList == null || serverList.size() == 0) {
                return -10010;
            }
            int index = manager.getServerIndex(context);

            // initId is the index just before the start, wrapping to the last entry. With 3
            // servers and saved index 0, initId is 2; with index 2 it is 1. The loop stops when it
            // would move on from initId, so each server gets up to maxRetry tries.
            int initId = index > 0 ? index - 1 : serverList.size() - 1;
            int ret = -10007;
            int alreadyTime = 0;
            int times = 0;
            boolean firstConnect = true;
            retryServer = false;
            while (true) {
                // The first pass uses the starting server. Later passes change server only after
                // maxRetry consecutive tries, resetting times to 0.
                if (alreadyTime == 0) {
                    conn.setServer(serverList.get(index % serverList.size()));
                } else {
                    if (times >= maxRetry) {
                        times = 0;
                        if (index == initId) {
                            break;
                        }
                        index++;
                        if (index >= serverList.size()) {
                            index = 0;
                        }
                        Logger2.debug("ReadIDCardDriver", "服务器 [" + conn.getServer() + "] 已经连续 2 次失败，切换到下一个服务器");
                        conn.setServer(serverList.get(index % serverList.size()));
                    }
                }
                try {
                    // Short pause before each attempt; an interruption here is ignored.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                Logger2.debug("使用服务器 [" + conn.getServer() + "]进行解析");
                alreadyTime++;
                times++;
                Logger2.debug("正在读取:" + alreadyTime + "次");
                if (decodeListener != null) {
                    decodeListener.getThisServer(conn.getServer().getHost(), conn.getServer().getPort(), times);
                }
                // Set by the previous transact when the reader returned status 1. The card is
                // reopened with the same checks as the first open, and a failure ends the read
                // with -10104 or -10106.
                if (retryServer) {
                    retryServer = false;
                    lastPacket = reader.transCmd(new ApduCommand().setCommand((byte) -112).setStatus((byte) 0));
                    if (lastPacket == null || lastPacket.getStatus() != 0 || (lastPacket.getData() == null || lastPacket.getData().length == 0 || lastPacket.getData().length == 2)) {
                        Logger2.error("ReadIDCardDriver", "打开身份证: 失败");
                        if (lastPacket == null || lastPacket.getBytes().length <= 0) {
                            Logger2.error("ReadIDCardDriver", "OPENID REUTN NULL");
                            ret = -10104;
                        } else {
                            Logger2.error("ReadIDCardDriver", ByteUtil.toHexString(lastPacket.getBytes(), 0, 0, lastPacket.getBytes().length));
                            ret = -10106;
                        }
                        return ret;
                    }
                    rawCardData = new byte[lastPacket.getBytes().length];
                    System.arraycopy(lastPacket.getBytes(), 0, rawCardData, 0, rawCardData.length);
                    Logger2.info("打开身份证: 成功");
                }

                ret = transact(conn);

                conn.close();
                // On the first pass only, these card-open codes end the read at once; on later
                // passes they go through the retry logic.
                if (firstConnect) {
                    if (ret == -10104 || ret == -10106) {
                        return ret;
                    }
                }
                // -10010 and any positive code are returned at once, without trying another
                // server.
                if (ret == -10010 || ret > 0) {
                    return ret;
                }
                if (ret == 0) {
                    //读取成功：耗时未超出 timeoutMillis 则下次继续使用该服务器，否则下次使用下一个服务器
                    long use = System.currentTimeMillis() - start;
                    Logger2.info("ReadIDCardDriver", "耗时：" + use);
                    if (use < timeoutMillis) {
                        manager.saveServerIndex(context, index);
                    } else {
                        manager.saveServerIndex(context, index + 1 < serverList.size() ? index + 1 : 0);
                    }
                    return ret;
                } else {
                    // Another try needs retryListener.tryAgain(alreadyTime + 1) to return true.
                    // Without a retry listener, the first failure ends the server loop and moves
                    // on to the decode-server fallback.
                    if (retryListener != null) {
                        if (!retryListener.tryAgain(alreadyTime + 1)) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                firstConnect = false;
            }

            // Each decode server is tried once, in order, stopping at the first 0, and ret holds
            // the last result. This step is skipped for the excluded title or when no decode
            // address is configured.
            if (!settings.getEffectiveTitle().equals("china_telecom")) {
                if (manager.getServerConfig().getDecodeAddress() != null && !manager.getServerConfig().getDecodeAddress().equals("")) {
                    List<ServerAddress> listDecodeId = new ArrayList<>(manager.getServerConfig().getDecodeServers());
                    for (int i = 0; i < listDecodeId.size(); i++) {
                        conn.setServer(listDecodeId.get(i));
                        ret = transact(conn);

                        if (ret == 0) {
                            break;
                        }
                    }
                }
            }
            return ret;
        } catch (Exception e) {
            Logger2.debug("ReadIDCardDriver", "driverReaderId e", e);
            return -99;
        } finally {
            conn.close();
        }

    }


    /**
     * Daemon thread that carries out one SAM exchange for transact. result starts at -10007 and is
     * set on each exit path. The finally block queries device info and then notifies lock, which
     * is what wakes transact.
     */
    private class TransmitThread extends Thread {
        int result = -10007;
        private CardReader reader;
        private SamConnection sam;

        public TransmitThread(CardReader reader, SamConnection sam) {
            setName("Reader-Trans");
            setDaemon(true);
            this.reader = reader;
            this.sam = sam;

        }

        int getResult() {
            return result;
        }

        @Override
        public void run() {
            try {
                // A nonzero connect result is returned as it is before any packet is sent; the
                // finally block still runs.
                int res = sam.connect(settings);
                Logger2.info("connect sam result: " + res);

                if (res != 0) {
                    result = res;
                    return;
                }
                // lastPacket is reused or created, then overwritten from rawCardData, so each
                // exchange starts from the latest card-open reply.
                if (lastPacket == null) {
                    Logger2.debug("ReadIDCardDriver", "pkg null,create new");
                    lastPacket = new ApduCommand();
                }
                lastPacket.parse(rawCardData);
                stateListener.stateChanged(11);


                // i is checked before it is incremented, so at most 21 exchanges run. If none of
                // them yields a final packet, result stays -10007.
                int i = 0;
                while (true) {
                    if (i > 20) {
                        //最多交互 21 次
                        break;
                    }
                    i++;
                    Logger2.info("ReadIDCardDriver", "STS:" + Integer.toHexString(lastPacket.getCommand() & 0xff) + ",SAM resStatus:" + lastPacket.getStatus());
                    // transceive sends the current packet and returns the SAM's next one, which
                    // replaces lastPacket.
                    lastPacket = sam.transceive(lastPacket);//调用之后，这个对象就是下次要使用的对象
                    Logger2.info("ReadIDCardDriver", "RFS");

                    if (lastPacket == null) {
                        result = -10012;
                        break;
                    }

                    Logger2.info("ReadIDCardDriver", "CMD:" + Integer.toHexString(lastPacket.getCommand() & 0xff) + ",SAM resStatus:" + lastPacket.getStatus() + ",pkgLen:" + lastPacket.getLength());

                    // A nonzero SAM status ends with -10317, and command -1 ends with -10316.
                    if (lastPacket == null || lastPacket.getStatus() != 0) {
                        //如果不是正常的解析结果则直接返回
                        result = -10317;
                        break;
                    }

                    if (lastPacket.getCommand() == -1) {
                        result = -10316;
                        break;
                    }


                    // -92 and -91 report states 12 and 14, and then the branch below relays them
                    // to the reader.
                    if (lastPacket.getCommand() == -92) {
                        stateListener.stateChanged(12);
                        DebugLog.log("服务器处理：STATE_AUTH_ID");
                    }

                    if (lastPacket.getCommand() == -91) {
                        stateListener.stateChanged(14);
                    }

                    // -14 and -11 are final packets. They report state 16, are parsed on this
                    // thread, and set result 0. An exception from parseCardData ends the exchange
                    // with -99 instead.
                    if (lastPacket.getCommand() == -14) {
                        stateListener.stateChanged(16);
                        if (lastPacket.getStatus() == 0) {
                            parseCardData(lastPacket);
                            result = 0;
                            break;
                        } else {
                            result = -10331;
                            break;
                        }
                    } else if (lastPacket.getCommand() == -11) {
                        stateListener.stateChanged(16);
                        if (lastPacket.getStatus() == 0) {
                            parseCardData(lastPacket);
                            result = 0;
                            break;
                        } else {
                            result = -10331;
                            break;
                        }
                    } else if (lastPacket.getCommand() == -92 || lastPacket.getCommand() == -91) {
                        // The reader's reply becomes the next packet for the SAM. A nonzero status
                        // ends with -10115 when the reply command is -92 or -10121 when it is -91,
                        // and status 1 also sets retryServer. A null reply ends with -10113.
                        lastPacket = reader.transCmd(lastPacket);
                        if (lastPacket != null && lastPacket.getStatus() != 0) {
                            Logger2.error(ByteUtil.toHexString(lastPacket.getBytes(), 0, 0, lastPacket.getBytes().length));
                            if (lastPacket.getStatus() == 1) {
                                retryServer = true;
                            }
                            if (lastPacket.getCommand() == -92) {
                                result = -10115;
                            }
                            if (lastPacket.getCommand() == -91) {
                                result = -10121;
                            }
                            break;
                        }
                        if (lastPacket == null) {
                            //读取设备返回为空
                            result = -10113;
                            break;
                        }
                    } else {
                        // Any other command from the SAM ends the exchange with -10317.
                        result = -10317;
                        Logger2.error(ByteUtil.toHexString(lastPacket.getBytes(), 0, 0, lastPacket.getBytes().length));
                        break;
                    }


                }
            } catch (Exception e) {
                Logger2.debug("ReadIDCardDriver", "readerId exception", e);
                result = -99;
            } finally {
                // Device info is queried before the notify, so transact resumes only after this
                // reader command returns.
                getDeviceInfo();
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Runs readIdCard on a background thread and waits up to timeOut ms; 0 means wait without
     * limit, following Object.wait. On timeout it returns -10007 while the worker keeps running,
     * and it returns -7 if the wait is interrupted. A worker still running from an earlier call is
     * waited for first, up to timeOut ms; if it has not ended, -10007 is returned and no read starts.
     */
    public int readWithTimeout(long timeOut) throws IOException {
        // Reset for each call; readerName is not set elsewhere in the code shown.
        readerName = "";
        stopped = false;
        // A worker left running by an earlier call still uses the reader, the packets and the lock.
        if (readThread != null) {
            try {
                // join(0) waits without limit, as Object.wait does.
                readThread.join(timeOut);
            } catch (InterruptedException e) {
            }
            if (readThread.isAlive()) {
                return -10007;
            }
        }
        // The reading flag is cleared after the wait even when it timed out and the worker is
        // still running.
        ReaderManager.getInstance().setReading(true);
        final Object waitLock = new Object();
        // Preset to -10007, so a timeout returns that value unless the worker has already stored
        // its result.
        final int[] result = new int[]{-10007};
        // The worker starts while waitLock is held, and its notify needs the same monitor. It can
        // therefore notify only after wait has released the lock, so the signal cannot be lost.
        synchronized (waitLock) {
            readThread = new Thread() {
                @Override
                public void run() {
                    try {
                        result[0] = readIdCard();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        synchronized (waitLock) {
                            waitLock.notify();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            readThread.start();
            try {
                // Returns on notify or when timeOut ms have passed.
                waitLock.wait(timeOut);
            } catch (InterruptedException e) {
                result[0] = -7;
                e.printStackTrace();
            }
        }
        ReaderManager.getInstance().setReading(false);
        return result[0];
    }

    /**
     * Returns -2 when there is no reader. It first closes the ID session and the connection,
     * ignoring their failures, attaches the state listener again, and returns the result of
     * reader.open.
     */
    public int openReader(String address, int timeOutFromDevice) {
        if (reader == null) return -2;
        try {
            reader.closeId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.setStateAdapter(stateListener);
        return reader.open(address, timeOutFromDevice);
    }


    /**
     * Sends the packet as it is, without the connected check that the other command methods make.
     */
    public ApduCommand sendCommand(ApduCommand apduCommand) {
        return reader.transCmd(apduCommand);
    }

    public void close() {
        if (reader != null) {
            reader.close();
        }
        // Set after the reader is closed and cleared again by readWithTimeout.
        stopped = true;
    }

    /**
     * ICC and SIM slots share 0x00, NFC uses 0x02 and NFC_ID uses 0x03. Any other value leaves
     * slotType unchanged.
     */
    public void setSlotType(ICCardType iccardType) {
        switch (iccardType) {
            case ICC_SLOT:
            case SIM_SLOT:
                this.slotType = 0x00;
                break;
            case NFC_SLOT:
                this.slotType = 0x02;
                break;
            case NFC_ID_SLOT:
                this.slotType = 0x03;
                break;
            default:
                break;
        }
    }

    public void setDecodeListener(IDecodeIDServerListener decodeIDServerAdapter) {
        this.decodeListener = decodeIDServerAdapter;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    /**
     * The single-command methods call this first, so they throw IOException instead of sending to
     * a reader that is not connected.
     */
    private void checkConnected() throws IOException {
        //状态 3 为已连接
        if (reader == null ||
                reader.state() != 3) {
            DebugLog.log(reader != null ? "reader state: " + reader.state() : "reader null");
            throw new IOException("阅读器未连接，请先连接阅读器再执行cardPowerOn");
        }
    }

    /**
     * Puts slotType in front of the APDU and sends it under command -13. For example, 00 A4 04 00
     * 00 with slot 0x02 goes out as 02 00 A4 04 00 00. A null APDU gives null. A missing reply,
     * nonzero status or empty data throws IOException; otherwise only the reply data is returned.
     */
    public byte[] transmitApdu(byte[] pdu) throws IOException {
        checkConnected();
        if (pdu == null) {
            Logger2.error("ReadIDCardDriver", "APDU is null");
            return null;
        }

        byte[] cmd = new byte[pdu.length + 1];//包含槽位
        System.arraycopy(pdu, 0, cmd, 1, pdu.length);
        cmd[0] = slotType;

        ApduCommand pkg = reader.transCmd(new ApduCommand().setCommand((byte) -13).setStatus((byte) 0).setData(cmd));
        if (pkg == null) {
            throw new IOException("TransmitCard失败pkg null");
        }
        if (pkg != null && pkg.getBytes() != null && pkg.getData() != null && pkg.getData().length > 0) {
            Logger2.debug("ReadIDCardDriver", "transmitCard receive:" + ByteUtil.toHexString(pkg.getBytes(), 0, 0, pkg.getBytes().length));
        }
        if (pkg.getStatus() != 0) {
            throw new IOException("TransmitCard失败status:" + pkg.getStatus());
        }
        if (pkg.getData() == null || pkg.getData().length <= 0) {
            throw new IOException("TransmitCard失败data null");
        }
        return pkg.getData();
    }

    public String readCardId() throws IOException {
        checkConnected();

        // Command 40 with tail byte 40; a missing reply also gives null.
        ApduCommand pkg = reader.transCmd(new ApduCommand().setCommand((byte) 40).setStatus((byte) 0).setTailByte((byte) 40));
        if (pkg == null || pkg.getData().length < 10) {
            return null;
        }
        byte[] data = pkg.getData();
        // The first 10 reply bytes are placed at offset 6 of a 16-byte array. The result is 32 hex
        // characters whose first 12 are zeros; a reply of fewer than 10 bytes gives null.
        byte[] t = new byte[16];
        //前面补充6个字节
        System.arraycopy(data, 0, t, 6, 10);
        return ByteUtil.toHexString(t, 0, 0, 16);
    }

    /**
     * Tries command 46 first and returns its non-empty data as text. Otherwise the command 40
     * reply is formatted: char 0 is kept, chars 1-3 go from hex to decimal, char 4 is kept, char 5
     * goes from hex to decimal, and the rest goes from hex to decimal padded to 5 digits.
     * "A00CB20064" becomes "SRA12B200100". Any parse failure or short text gives "".
     */
    public String getReaderName() throws IOException {
        checkConnected();
        StringBuffer name = new StringBuffer("");
        try {
            ApduCommand pkg = reader.transCmd(new ApduCommand().setCommand((byte) 46).setStatus((byte) 0).setTailByte((byte) 46));
            if (pkg == null || pkg.getData() == null || pkg.getData().length < 1) {
                pkg = reader.transCmd(new ApduCommand().setCommand((byte) 40).setStatus((byte) 0).setTailByte((byte) 40));
            } else {
                Logger2.info("ReadIDCardDriver", "getReaderName success " + new String(pkg.getData()));
                return new String(pkg.getData());
            }
            if (pkg == null || pkg.getData() == null || pkg.getData().length < 1) {
                return "";
            }
            Logger2.info("ReadIDCardDriver", "getReaderName success " + new String(pkg.getData()));
            byte[] data = pkg.getData();
            String tag = new String(data);
            name.append(tag.charAt(0))
                    .append(String.valueOf(Integer.parseInt(tag.substring(1, 4), 16)))
                    .append(String.valueOf(tag.charAt(4)))
                    .append(String.valueOf(Integer.parseInt(String.valueOf(tag.charAt(5)), 16)));
            String numModel = String.valueOf(Integer.parseInt(tag.substring(6, tag.length()), 16));
            while (numModel.length() < 5) {
                numModel = "0" + numModel;
            }
            return "SR" + name.append(numModel).toString();
        } catch (Exception e) {
            Logger2.debug("ReadIDCardDriver", "getReaderName err", e);
            return "";
        }
    }

    /**
     * Command 38; the reply data is returned as text, or "" when there is no reply or no data.
     */
    public String getReaderSerial() throws IOException {
        checkConnected();
        ApduCommand pkg = reader.transCmd(new ApduCommand().setCommand((byte) 38).setStatus((byte) 0).setTailByte((byte) 38));
        if (pkg == null) {
            return "";
        }
        byte[] data = pkg.getData();
        return data == null ? "" : new String(data);
    }

    /**
     * Command -15 with slotType as its single data byte. It returns the reply data, or null when
     * there is no reply or the status is nonzero, logging the reply bytes in that case.
     */
    public byte[] powerOnOtg() throws IOException {
        checkConnected();

        ApduCommand pkg = reader.transCmd(new ApduCommand().setCommand((byte) -15).setStatus((byte) 0).setData(new byte[]{slotType}).setTailByte((byte) -15));
        if (pkg == null || pkg.getStatus() != 0) {
            if (pkg != null) {
                DebugLog.log("OTG上电返回: " + ByteUtil.toHexString(pkg.getBytes(), 0, 0, pkg.getBytes().length));
            }
            return null;
        }
        return pkg.getData();
    }

    /**
     * Command -14 with slotType as data; the reply is not examined.
     */
    public void powerOffOtg() throws IOException {
        checkConnected();
        reader.transCmd(new ApduCommand().setCommand((byte) -14).setStatus((byte) 0).setData(new byte[]{slotType}).setTailByte((byte) -14));
    }

    public String getSerialId() {
        return serialId;
    }

    /**
     * 获取设备基本信息
     */
    public byte[] getDeviceInfo() {
        // Command -111; the whole reply is returned. Any exception gives null, including a missing
        // reply or reader, which fail on the getBytes call.
        try {
            ApduCommand pkg = reader.transCmd(new ApduCommand().setCommand((byte) -111).setStatus((byte) 0).setTailByte((byte) -111));
            return pkg.getBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
