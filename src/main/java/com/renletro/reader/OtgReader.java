/*
 * Reads identity cards through a USB OTG reader by relaying packets between the card and a remote
 * SAM server, then decrypts and parses the server's final answer and hands it to the card
 * listener. readIdWithTimeout runs readIdCard on a worker thread and waits up to a timeout.
 * readIdCard opens the card, authenticates, and walks the configured server list, calling
 * runReaderThread once per attempt. runReaderThread starts a ReaderTransThread and blocks on the
 * shared lock until that thread notifies. The two threads share lastPackage, idCardData,
 * reopenRequested and key. The remaining public methods send single device commands and, except
 * sendPackage, updateReader and disconnect, first require the state that powerOnReader sets.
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
import com.renletro.reader.update.IUpdateProgressListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtgReader {

    /**
     * The device every command goes through; created in the constructor and never replaced.
     */
    private OtgCardReader reader = null;
    /**
     * Packet in flight during a read. readIdCard sets it from the card's open reply, and
     * ReaderTransThread overwrites it with each server and card answer.
     */
    private ApduCommand lastPackage;
    /**
     * runReaderThread waits on this monitor and ReaderTransThread notifies it when its run ends.
     */
    private final Object lock = new Object();
    public String statusText = "";
    /**
     * Set by the relay thread when the card answers with status 1. readIdCard clears it and
     * resends the open command before the next attempt.
     */
    private boolean reopenRequested;
    private IDecodeIDServerListener serverListener;
    /**
     * When true, the relay loop stops forwarding packets to the card, and readIdCard's cleanup
     * sends a raw five-byte command instead of readDeviceInfo.
     */
    private boolean powerOffOnExit = false;
    private String sessionTag = "";

    private String[] serverCodes = {
            "0100000500",
            "0200000500",
            "0300000500",
            "0400000500",
            "0500000500"
    };

    private IdInfoListener cardListener;
    private ReaderStateListener stateListener;
    private ReaderConfig config;
    private CardTransport retryCallback;
    private ReaderManager readerManager;
    /**
     * Number of attempts readIdCard makes on one server before moving to the next in the list.
     */
    public int maxFailuresPerServer = 2;
    public long startTime = 0;
    public long readDuration = 0;

    /**
     * Full bytes of the card's reply to the open command, header included; parsed into the first
     * packet sent to the SAM server.
     */
    private byte[] idCardData;
    /**
     * Decrypted text from a -11 answer, or a value given to setLastIdInfo; returned by
     * getLastIdInfo.
     */
    private String lastIdInfo = "";
    private Context context;
    /**
     * Decryption key, taken from the hex text of config.getDescription() in the constructor and
     * again on every -11 answer.
     */
    private byte[] key;
    /**
     * Slot byte sent as the first payload byte by transmitCard and as the only data byte by
     * powerOnCard and powerOffCard; 0 until setSlotType changes it.
     */
    private byte slotType = 0;
    private final ApduCrypto cipher = new ApduCrypto();

    /**
     * A successful read that takes this long or longer moves the saved preferred server on by one.
     */
    private final long switchTimeoutMillis = 2000;
    /**
     * Thread of the most recent read, kept so the next readIdWithTimeout call can wait for it to
     * end.
     */
    private Thread readThread;

    public OtgReader(Context context, IdInfoListener cardListener, ReaderStateListener stateListener,
                     CardTransport retryCallback, ReaderConfig config) {
        this.cardListener = cardListener;
        this.stateListener = stateListener;
        this.retryCallback = retryCallback;
        this.config = config;
        this.context = context;
        reader = new OtgCardReader(context);
        // Must run after config and stateListener are assigned, because initReader passes config
        // to ReaderManager and reports states to stateListener.
        initReader();
        String description = config.getDescription();
        this.key = ByteUtil.hexToBytes(description);
    }

    /**
     * One relay session with a SAM server. It is a daemon thread, so it does not keep the process
     * alive. resultCode starts at -10007 and keeps that value when 21 rounds pass without a
     * terminal command, or when the card fails on a command other than -92 or -91.
     */
    private class ReaderTransThread extends Thread {
        private OtgCardReader reader;
        private SamConnection serverSelector;
        int resultCode = -10007;

        public ReaderTransThread(OtgCardReader reader, SamConnection serverSelector) {
            this.setName("Reader-Trans");
            this.setDaemon(true);
            this.reader = reader;
            this.serverSelector = serverSelector;
        }

        int getResult() {
            return resultCode;
        }

        @Override
        public void run() {
            try {
                // Zero means connected. Any other value becomes the session result unchanged, and
                // no packet is sent.
                int connectResult = serverSelector.connect(config);
                Logger2.info("connect sam result: " + connectResult);
                if (connectResult == 0) {
                    if (lastPackage == null) {
                        Logger2.debug("OTGReaderDrvier", "pkg null,create new");
                        lastPackage = new ApduCommand();
                    }
                    // The card's open reply becomes the first packet sent to the server. The
                    // object is normally the one readIdCard stored, so it is only created when
                    // missing.
                    lastPackage.parse(idCardData);

                    stateListener.stateChanged(11);

                    // relay packets between the SAM server and the card, at most 21 rounds
                    int count = 0;
                    while (count <= 20) {
                        ++count;
                        Logger2.info("OTGReaderDrvier", "STS:" + Integer.toHexString(lastPackage.getCommand() & 255) + ",SAM resStatus:" + lastPackage.getStatus());
                        // The server's answer replaces the packet; a null answer ends the session
                        // with -10012.
                        lastPackage = serverSelector.transceive(lastPackage);
                        Logger2.info("OTGReaderDrvier", "RFS");
                        if (lastPackage == null) {
                            resultCode = -10012;
                            break;
                        }
                        Logger2.info("OTGReaderDrvier", "CMD:" + Integer.toHexString(lastPackage.getCommand() & 255) + ",SAM resStatus:" + lastPackage.getStatus() + ",pkgLen:" + lastPackage.getLength());
                        // A non-zero status from the server ends the session before any command
                        // value is looked at.
                        if (lastPackage != null && lastPackage.getStatus() != 0) {
                            resultCode = -10317;
                            break;
                        }

                        if (lastPackage.getCommand() == -1) {
                            resultCode = -10316;
                            break;
                        }

                        // -92 and -91 only report progress here; the packet is still forwarded to
                        // the card further down.
                        if (lastPackage.getCommand() == -92) {
                            stateListener.stateChanged(12);
                            DebugLog.log("服务器处理：STATE_AUTH_ID");
                        }

                        if (lastPackage.getCommand() == -91) {
                            stateListener.stateChanged(14);
                        }

                        // -14 and -11 are the terminal answers: their data goes to
                        // handleCardResponse and the session ends with 0.
                        if (lastPackage.getCommand() == -14) {
                            stateListener.stateChanged(16);
                            if (lastPackage.getStatus() == 0) {
                                handleCardResponse(lastPackage);
                                resultCode = 0;
                                break;
                            }
                            resultCode = -10331;
                            break;
                        }

                        if (lastPackage.getCommand() == -11) {
                            stateListener.stateChanged(16);
                            if (lastPackage.getStatus() == 0) {
                                handleCardResponse(lastPackage);
                                resultCode = 0;
                                break;
                            }
                            resultCode = -10331;
                            break;
                        }

                        // With powerOffOnExit set, the card is skipped, so the next round sends
                        // the server's own answer back to it.
                        if (powerOffOnExit) {
                            continue;
                        }

                        // Only -92 and -91 are forwarded to the card; any other command value is
                        // logged and ends the session with -10317.
                        if (lastPackage.getCommand() != -92 && lastPackage.getCommand() != -91) {
                            resultCode = -10317;
                            Logger2.error(ByteUtil.toHexString(lastPackage.getBytes(), 0, 0, lastPackage.getBytes().length));
                            break;
                        }

                        // The card's answer becomes the next packet sent to the server.
                        lastPackage = reader.transmitShort(lastPackage);
                        if (lastPackage != null && lastPackage.getStatus() != 0) {
                            Logger2.error(ByteUtil.toHexString(lastPackage.getBytes(), 0, 0, lastPackage.getBytes().length));
                            // Status 1 also asks readIdCard to reopen the card. The result code
                            // depends on which command the card answered: for example, a -92
                            // answer with status 3 gives -10115 and leaves reopenRequested false.
                            if (lastPackage.getStatus() == 1) {
                                reopenRequested = true;
                            }

                            if (lastPackage.getCommand() == -92) {
                                resultCode = -10115;
                            }

                            if (lastPackage.getCommand() == -91) {
                                resultCode = -10121;
                            }
                            break;
                        }

                        if (lastPackage == null) {
                            resultCode = -10113;
                            break;
                        }
                    }
                } else {
                    resultCode = connectResult;
                }
            } catch (Exception exception) {
                Logger2.debug("OTGReaderDrvier", "readerId exception", exception);
                // Any exception in the session, including one thrown by handleCardResponse while
                // parsing, is reported as -99.
                resultCode = -99;
            } finally {
                // Notifying in finally wakes runReaderThread on every way out of run, including
                // exceptions.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Returns -10102 without starting a thread when no reader exists; otherwise it returns the
     * session's resultCode after the thread has notified. The wait has no timeout, so the caller
     * blocks for as long as the session runs.
     */
    private int runReaderThread(SamConnection serverSelector) {
        if (reader == null) {
            return -10102;
        }

        ReaderTransThread transThread = new ReaderTransThread(reader, serverSelector);

        try {
            // started under the lock, so the thread's notify cannot come before this wait
            synchronized (lock) {
                transThread.start();
                lock.wait();
            }
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        } finally {
            // After a normal wake-up the thread is already finishing, so the interrupt matters
            // only when the wait itself was interrupted.
            transThread.interrupt();
        }

        return transThread.getResult();
    }

    /**
     * The relay thread calls this for -14 and -11 answers. A -11 answer is decrypted to text,
     * passed to cardListener.idInfo and ends the call. Any other command is decrypted only when
     * the config is secure and has a non-empty description; otherwise the data is used as is. With
     * a non-empty description the bytes are parsed into an IdentityCardZ. Without one, the
     * undecoded data is passed on instead.
     */
    private void handleCardResponse(ApduCommand apduCommand) {
        byte[] cardData;

        if (apduCommand.getCommand() == -12) {

            cardData = cipher.decrypt(apduCommand.getData(), key);

        } else if (apduCommand.getCommand() == -11) {

            String description = config.getDescription();
            // The key is rebuilt from the description on every -11 answer, so it follows a config
            // change made after construction.
            key = ByteUtil.hexToBytes(description);
            byte[] encryptedData = apduCommand.getData();

            byte[] decryptedData = cipher.decrypt(encryptedData, key);
            lastIdInfo = new String(decryptedData);
            Logger2.debug("OTGReaderDrvier", lastIdInfo);
            if (cardListener != null) {
                cardListener.idInfo(IData.parse(lastIdInfo));
            }
            return;

        } else if (config.isSecure() && config.getDescription() != null && !config.getDescription().equals("")) {
            cardData = cipher.decrypt(apduCommand.getData(), key);
        } else {
            cardData = apduCommand.getData();
        }

        IdentityCardZ identityCard = new IdentityCardZ();

        if (config.getDescription() != null && !config.getDescription().equals("")) {

            // With this title the whole decrypted buffer is read as UTF-8 JSON. Bytes 3 to 258 are
            // still copied as originalBytes, so the buffer must be at least 259 bytes long or the
            // copy throws.
            if (config.getEffectiveTitle().equals("china_mobile")) {

                byte[] rawData = new byte[256];

                System.arraycopy(cardData, 3, rawData, 0, 256);

                try {
                    String jsonData = new String(cardData, "UTF-8");
                    Logger2.info(jsonData);
                    JSONObject jsonObject = new JSONObject(jsonData);
                    identityCard.originalString = IData.encode(cardData);
                    identityCard.originalBytes = rawData;
                    identityCard.name = jsonObject.getString("name");
                    identityCard.address = jsonObject.getString("address");
                    identityCard.authority = jsonObject.getString("authority");
                    identityCard.birth = jsonObject.getString("birth");
                    identityCard.birthPrim = identityCard.formatBirth(jsonObject.getString("birth"));
                    identityCard.cardNo = jsonObject.getString("cardNo");
                    identityCard.ethnicity = jsonObject.getString("ethnicity");
                    identityCard.period = jsonObject.getString("period");
                    // For example, "20200101-20300101" gives start "20200101" and end "20300101".
                    // A period without a dash throws when reading the second part.
                    String[] periodParts = identityCard.period.split("-");
                    identityCard.periodStart = periodParts[0];
                    identityCard.periodEnd = periodParts[1];
                    identityCard.periodPrim = identityCard.formatPeriod(identityCard.periodStart, identityCard.periodEnd);
                    identityCard.gender = jsonObject.getString("sex");
                    // The raw period and birth are replaced by their formatted forms, and gender
                    // "1" maps to the first of the two strings, any other value to the second.
                    identityCard.period = identityCard.periodPrim;
                    identityCard.birth = identityCard.birthPrim;
                    identityCard.gender = identityCard.gender.equals("1") ? "男" : "女";
                    identityCard.avatar = Base64.decode(jsonObject.getString("picture"), Base64.DEFAULT);
                    identityCard.dn = jsonObject.getString("dn");
                    identityCard.UUID = jsonObject.getString("UUID");
                    identityCard.nfcSignature = jsonObject.getString("nfcSignature");
                    identityCard.timeTag = jsonObject.getString("timeTag");
                } catch (JSONException e) {
                    // Wrapped as an unchecked exception, so it reaches the relay thread's catch,
                    // and the read ends with -99.
                    throw new IllegalStateException("card data is not the expected JSON", e);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } else {
                // Bytes 3 to 258 hold the 256-byte text block. The two characters at offset 248 of
                // that block choose the parser: "I", "J", or the default IdInfoParser.
                byte[] rawData = new byte[256];

                System.arraycopy(cardData, 3, rawData, 0, 256);

                String cardType = IdentityCardZ.extract(rawData, 248, 2);
                Map<String, String> infoMap;

                if (cardType != null && cardType.equals("I")) {
                    // This branch fills chineseName, englishName, nationality and issue and expiry
                    // dates, and leaves address and period unset.
                    infoMap = IdentityCardZ.extractFPRIDInfo(rawData, null);

                    identityCard.originalString = IData.encode(cardData);
                    identityCard.originalBytes = rawData;
                    identityCard.idType = "I";
                    identityCard.chineseName = infoMap.get("ID_CHINESE_NAME");
                    identityCard.englishName = infoMap.get("ID_NAME");
                    identityCard.authorityCode = infoMap.get("ID_ASSIGN_ORG");
                    identityCard.birth = infoMap.get("ID_BIRTHDAY");
                    identityCard.birthPrim = identityCard.formatBirth(infoMap.get("ID_BIRTHDAY"));
                    identityCard.cardNo = infoMap.get("ID_NUMBER");
                    identityCard.nationality = infoMap.get("ID_NATION_NAME");
                    identityCard.gender = infoMap.get("ID_GENDER_NAME");
                    identityCard.issuanceDate = infoMap.get("ID_VALID_FROM");
                    identityCard.expiryDate = infoMap.get("ID_VALID_TO");
                    identityCard.idCardVersion = infoMap.get("ID_VERSION");

                } else if (cardType != null && cardType.equals("J")) {
                    infoMap = IdentityCardZ.extractGATIDInfo(rawData, null);

                    identityCard.originalString = IData.encode(cardData);
                    identityCard.originalBytes = rawData;
                    identityCard.idType = "J";
                    identityCard.CertType = "J";
                    identityCard.name = infoMap.get("ID_NAME");
                    identityCard.address = infoMap.get("ID_ADDRESS");
                    identityCard.authority = infoMap.get("ID_ASSIGN_ORG");
                    identityCard.birth = infoMap.get("ID_BIRTHDAY");
                    identityCard.birthPrim = identityCard.formatBirth(infoMap.get("ID_BIRTHDAY"));
                    identityCard.cardNo = infoMap.get("ID_NUMBER");
                    identityCard.PassCardNo = infoMap.get("ID_ACESSNUM");
                    identityCard.PassNu = infoMap.get("ID_SIGNNUM");
                    identityCard.period = infoMap.get("ID_VALID_FROM") + "-" + infoMap.get("ID_VALID_TO");
                    DebugLog.log(identityCard.period);
                    identityCard.periodPrim = identityCard.formatPeriod(infoMap.get("ID_VALID_FROM"), infoMap.get("ID_VALID_TO"));
                    identityCard.gender = infoMap.get("ID_GENDER_NAME");
                    identityCard.periodStart = infoMap.get("ID_VALID_FROM");
                    identityCard.periodEnd = infoMap.get("ID_VALID_TO");
                    // This branch fills UUID from the config's country and timeTag from
                    // DeviceHelper; the other branches leave both unset.
                    identityCard.UUID = config.getCountry();
                    identityCard.timeTag = DeviceHelper.INSTANCE.getTimeTag();
                } else {
                    infoMap = IdInfoParser.parse(rawData, null);

                    identityCard.originalString = IData.encode(cardData);
                    identityCard.originalBytes = rawData;
                    identityCard.name = infoMap.get("ID_NAME");
                    identityCard.address = infoMap.get("ID_ADDRESS");
                    identityCard.authority = infoMap.get("ID_ASSIGN_ORG");
                    identityCard.birth = infoMap.get("ID_BIRTHDAY");
                    identityCard.birthPrim = identityCard.formatBirth(infoMap.get("ID_BIRTHDAY"));
                    identityCard.cardNo = infoMap.get("ID_NUMBER");
                    identityCard.ethnicity = infoMap.get("ID_NATION_NAME");
                    identityCard.period = infoMap.get("ID_VALID_FROM") + "-" + infoMap.get("ID_VALID_TO");
                    DebugLog.log(identityCard.period);
                    identityCard.periodPrim = identityCard.formatPeriod(infoMap.get("ID_VALID_FROM"), infoMap.get("ID_VALID_TO"));
                    identityCard.gender = infoMap.get("ID_GENDER_NAME");
                    identityCard.periodStart = infoMap.get("ID_VALID_FROM");
                    identityCard.periodEnd = infoMap.get("ID_VALID_TO");
                }

                // photo length is stored little-endian at offset 260
                int photoLength = (cardData[260] & 255) + ((cardData[261] & 255) << 8);
                // For example, bytes 0x00 and 0x04 at offsets 260 and 261 give 0 + (4 << 8) =
                // 1024, so the photo is bytes 262 to 1285.
                Logger2.debug("OTGReaderDrvier", "len: " + photoLength);
                byte[] photoData = new byte[photoLength];
                System.arraycopy(cardData, 262, photoData, 0, photoLength);
                identityCard.avatar = photoData;

                // The dn starts 3 bytes past the end of the photo; with a 1024-byte photo it is
                // read from offset 1289 as 16 bytes and stored as hex.
                if (cardData.length > 262 + photoLength + 3) {
                    byte[] dnData = new byte[16];
                    System.arraycopy(cardData, 262 + photoLength + 3, dnData, 0, 16);
                    identityCard.dn = ByteUtil.toHexString(dnData, 0, 0, 16);
                    Logger2.info(identityCard.dn);
                }

            }

            // With no listener the parsed card is dropped without a report.
            if (cardListener == null) {
                return;
            }

            // The listener gets the 256-byte text block first, then the photo, then the full
            // record.
            cardListener.idInfoText(identityCard.originalBytes);
            cardListener.idImage(identityCard.avatar);
            DebugLog.log("idImageLen:" + identityCard.avatar.length);

            cardListener.idInfo(identityCard);
        } else {
            // Without a description nothing is parsed; the data is passed on both as a String in
            // the platform charset and as raw bytes.
            identityCard.originalStringNotDecode = new String(apduCommand.getData());
            identityCard.originalBytesNotDecode = apduCommand.getData();

            if (cardListener == null) {
                return;
            }

            cardListener.idInfo(identityCard);
        }
    }

    private void initReader() {
        // Initialises the ReaderManager singleton with this config, then reports states 0 and 4
        // when a state listener is present.
        readerManager = ReaderManager.getInstance().init(config);

        if (stateListener != null) {
            stateListener.stateChanged(0);
            stateListener.stateChanged(4);
        }
    }

    /**
     * Reader state 3 is the only accepted state; powerOnReader sets it on a successful connect and
     * sets 0 otherwise.
     */
    private void checkConnected() throws IOException {
        if (reader == null || reader.getState() != 3) {
            String errorMsg = reader != null ? "reader state: " + reader.getState() : "reader null";
            Logger2.info(errorMsg);

            throw new IOException("阅读器未连接");
        }
    }

    /**
     * Runs one full read: it stores a new serial in the config, opens the card, authenticates,
     * then tries servers until one attempt returns 0, an attempt returns a stopping code, the
     * retry callback declines, or every server has been used. Its result is the last attempt's
     * code, or an early code from opening or authentication.
     */
    private int readIdCard() {
        int readResult = 0;

        long start = System.currentTimeMillis();

        ReaderConfig config2 = config;

        OtgDevice.getInstance().nextSerial();
        String tag = OtgDevice.getInstance().getSerial();
        Logger2.debug("OTG正在读取,流水号:" + tag);
        // The fresh serial is written into the shared config as the password, so the config
        // changes on every read.
        config2.setPassword(tag);
        config2.setReadMode(2);
        config2.setFirmwareVersion("");

        lastPackage = null;

        idCardData = null;

        this.stateListener.stateChanged(10);

        ApduCommand pkg = new ApduCommand();
        pkg.setCommand((byte) -112);
        pkg.setStatus((byte) 0);
        lastPackage = reader.transmitShort(pkg);

        // The card counts as opened only on status 0 with data whose length is neither 0 nor 2.
        if (lastPackage != null && lastPackage.getStatus() == 0 && lastPackage.getData() != null && lastPackage.getData().length != 0 && lastPackage.getData().length != 2) {
            idCardData = new byte[lastPackage.getBytes().length];
            System.arraycopy(lastPackage.getBytes(), 0, idCardData, 0, idCardData.length);
            Logger2.info("打开身份证: 成功");
            SamConnection serverSelector = new SamConnection(stateListener);
            try {
                if (readerManager == null) {
                    // These early returns still run the finally block, so the device cleanup and
                    // the server close happen on every path.
                    return -10010;
                }

                int validResult = AuthHelper.INSTANCE.authenticate(config);
                if (validResult != 0) {
                    Logger2.error("OTGReaderDrvier", "reqAuth : " + validResult);
                    return validResult;
                }

                List<ServerAddress> cards = config.getCards();
                if (cards == null || cards.size() == 0) {
                    return -10010;
                }

                int activeIndex = this.readerManager.getServerIndex(this.context);

                // lastIndex is the server just before the saved one in cyclic order, so the loop
                // stops after the one before it has been tried. For example, with 3 servers and
                // saved index 1 the order is 1, 2, 0; with saved index 0 the order is 0, 1, 2.
                int lastIndex = activeIndex > 0 ? activeIndex - 1 : cards.size() - 1;
                reopenRequested = false;
                readResult = -10007;
                int failCount = 0;
                int counter = 0;
                boolean retryAllowed = true;

                // For example, with 3 servers, saved index 0, maxFailuresPerServer 2 and a
                // callback that always agrees, the attempts go to servers 0, 0, 1, 1, 2, 2 and
                // then the loop stops.
                while (true) {
                    if (counter == 0) {
                        serverSelector.setServer(cards.get(activeIndex % cards.size()));
                    } else if (failCount >= maxFailuresPerServer) {
                        // every server has been tried once
                        if (activeIndex == lastIndex) {
                            break;
                        }

                        ++activeIndex;
                        if (activeIndex >= cards.size()) {
                            activeIndex = 0;
                        }

                        Logger2.debug("OTGReaderDrvier", "服务器 [" + serverSelector.getServer() + "] 已经连续 2 次失败，切换到下一个服务器");
                        serverSelector.setServer(cards.get(activeIndex % cards.size()));
                        failCount = 0;
                    }

                    try {
                        // A 10 ms pause before each attempt; an interrupt here is ignored.
                        Thread.sleep(10L);
                    } catch (InterruptedException e1) {
                    }

                    Logger2.debug("使用服务器 [" + serverSelector.getServer() + "]进行解析");
                    ++counter;
                    Logger2.debug("正在读取:" + counter + "次");
                    if (serverListener != null) {
                        // The third argument is the 1-based number of this attempt on the current
                        // server.
                        serverListener.getThisServer(serverSelector.getServer().getHost(), serverSelector.getServer().getPort(), failCount + 1);
                    }

                    // Reopening happens only after a card answer with status 1. A failed reopen
                    // ends the loop with the same codes as a failed first open.
                    if (reopenRequested) {
                        reopenRequested = false;
                        pkg = new ApduCommand();
                        pkg.setCommand((byte) -112);
                        pkg.setStatus((byte) 0);
                        lastPackage = reader.transmitShort(pkg);
                        if (lastPackage == null || lastPackage.getStatus() != 0 || lastPackage.getData() == null || lastPackage.getData().length == 0 || lastPackage.getData().length == 2) {
                            readResult = -10104;
                            Logger2.error("OTGReaderDrvier", "打开身份证: 失败");
                            if (lastPackage != null && lastPackage.getBytes().length > 0) {
                                Logger2.error("OTGReaderDrvier", ByteUtil.toHexString(lastPackage.getBytes(), 0, 0, lastPackage.getBytes().length));
                                readResult = -10106;
                            } else {
                                Logger2.error("OTGReaderDrvier", "OPENID REUTN NULL");
                                readResult = -10104;
                            }
                            break;
                        }
                        idCardData = new byte[lastPackage.getBytes().length];
                        System.arraycopy(lastPackage.getBytes(), 0, idCardData, 0, idCardData.length);
                        Logger2.info("打开身份证: 成功");
                    }

                    readResult = this.runReaderThread(serverSelector);
                    serverSelector.close();
                    ++failCount;

                    // Only the first attempt's result is checked for -10106 and -10104; later
                    // attempts skip this check.
                    if (retryAllowed) {
                        if (readResult == -10106 || readResult == -10104) {
                            break;
                        }

                        retryAllowed = false;
                    }

                    // -10010 and any positive code stop without a retry; other negative codes go
                    // on to the retry decision.
                    if (readResult == -10010 || readResult > 0) {
                        break;
                    }

                    if (readResult == 0) {
                        // The elapsed time counts from the start of readIdCard, so it includes
                        // opening and authentication. For example, with 3 servers and active index
                        // 2, 1500 ms saves 2 and 2500 ms saves 0.
                        long time = System.currentTimeMillis() - start;

                        Logger2.info("OTGReaderDrvier", "耗时：" + time);

                        // a slow read moves the preferred server on to the next one
                        if (time < switchTimeoutMillis) {
                            this.readerManager.saveServerIndex(this.context, activeIndex);
                        } else {
                            this.readerManager.saveServerIndex(this.context, activeIndex + 1 < cards.size() ? activeIndex + 1 : 0);
                        }
                        break;
                    }

                    // The callback gets the number of the next attempt. A null callback means only
                    // one attempt is made.
                    if (retryCallback != null && retryCallback.tryAgain(counter + 1)) {
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                Logger2.debug("OTGReaderDrvier", "driverReaderId e", e);
                return -99;
            } finally {
                // Runs after every path past a successful open, including the early returns and
                // exceptions.
                if (!powerOffOnExit) {
                    reader.readDeviceInfo();
                } else {
                    reader.sendRawCommand(new byte[]{10, 0, 0, 5, 0});
                }

                // Closing again here covers the paths that leave before the close that follows
                // each attempt.
                serverSelector.close();
            }
        } else {
            Logger2.error("OTGReaderDrvier", "打开身份证: 失败");
            readResult = -10104;
            // -10106 when the reader gave some reply bytes, -10104 when it gave none.
            if (lastPackage != null && lastPackage.getBytes().length > 0) {
                Logger2.error("OTGReaderDrvier", ByteUtil.toHexString(lastPackage.getBytes(), 0, 0, lastPackage.getBytes().length));
                readResult = -10106;
            } else {
                Logger2.error("OTGReaderDrvier", "OPENID REUTN NULL");
                readResult = -10104;
            }

            return readResult;
        }

        return readResult;
    }

    /**
     * Returns -10007 when the timeout passes before the worker finishes or the wait is
     * interrupted. A later result written by the worker is then not seen by this caller. The
     * caller holds waitLock from before starting the worker until wait releases it, so the
     * worker's notify cannot arrive before the wait.
     */
    public int readIdWithTimeout(final long timeoutMillis) throws IOException {
        statusText = "";
        int[] readResult = new int[1];
        readResult[0] = -10007;
        final Object waitLock = new Object();

        // A read that outlived its caller's timeout still uses the reader, the packets and the lock,
        // so the next read waits for it to end, at most timeoutMillis.
        if (readThread != null) {
            try {
                readThread.join(timeoutMillis);
            } catch (InterruptedException e) {
            }
            // The earlier read is still running, so no new read starts and the caller gets -10007.
            if (readThread.isAlive()) {
                return readResult[0];
            }
        }
        synchronized (waitLock) {
            readThread = new Thread() {
                public void run() {
                    readResult[0] = OtgReader.this.readIdCard();

                    try {
                        synchronized (waitLock) {
                            waitLock.notify();
                        }
                    } catch (Exception ignored) {
                    }

                }
            };
            readThread.start();

            try {
                waitLock.wait(timeoutMillis);
            } catch (InterruptedException e) {
                readResult[0] = -10007;
            }
        }

        return readResult[0];
    }

    public int updateReader(String filePath, IUpdateProgressListener progressListener) {
        // Passes straight to the device without the connection check.
        return reader.updateFirmware(filePath, progressListener);
    }

    public ApduCommand sendPackage(ApduCommand command) {
        // Sends the packet as given, with no connection check and no change to the slot byte.
        return reader.transmit(command);
    }

    public void disconnect() {
        reader.disconnect();
    }

    /**
     * ICC and SIM slots share value 0. Slot values not listed here leave the previous slotType
     * unchanged.
     */
    public void setSlotType(ICCardType slot) {
        switch (slot) {
            case ICC_SLOT:
            case SIM_SLOT:
                slotType = 0;
                break;
            case NFC_SLOT:
                slotType = 2;
                break;
            case NFC_ID_SLOT:
                slotType = 3;
                break;
        }
    }

    public void setServerListener(IDecodeIDServerListener listener) {
        this.serverListener = listener;
    }

    public void setLastIdInfo(String idInfo) {
        this.lastIdInfo = idInfo;
    }

    /**
     * Prefixes the APDU with the slot byte: for example, 00 A4 04 00 with the NFC slot is sent as
     * 02 00 A4 04 00. It returns null for null input after the connection check, and throws when
     * the reply is missing, has a non-zero status or has empty data.
     */
    public byte[] transmitCard(byte[] data) throws IOException {
        checkConnected();
        if (data == null) {
            Logger2.error("OTGReaderDrvier", "APDU is null");
            return null;
        }
        byte[] pkgData = new byte[data.length + 1];
        System.arraycopy(data, 0, pkgData, 1, data.length);
        ApduCommand pkg = new ApduCommand();
        pkgData[0] = slotType;
        pkg.setCommand((byte) -13);
        pkg.setStatus((byte) 0);
        pkg.setData(pkgData);
        pkg = reader.transmit(pkg);
        if (pkg == null) {
            throw new IOException("TransmitCard失败pkg null");
        } else {
            if (pkg != null && pkg.getBytes() != null && pkg.getData() != null && pkg.getData().length > 0) {
                Logger2.debug("OTGReaderDrvier", "transmitCard receive:" + ByteUtil.toHexString(pkg.getBytes(), 0, 0, pkg.getBytes().length));
            }

            if (pkg.getStatus() == 0) {
                if (pkg.getData() != null && pkg.getData().length > 0) {
                    return pkg.getData();
                } else {
                    throw new IOException("TransmitCard失败data null");
                }
            } else {
                throw new IOException("TransmitCard失败status:" + pkg.getStatus());
            }
        }
    }

    /**
     * Copies the first 10 reply bytes into the last 10 places of a zeroed 16-byte array, so the
     * result is 12 zero hex digits followed by 20 digits from the reply. It returns null when
     * there is no reply or the data is shorter than 10 bytes.
     */
    public String readSerialNumber() throws IOException {
        checkConnected();
        ApduCommand pkg = new ApduCommand();
        pkg.setCommand((byte) 40);
        pkg.setStatus((byte) 0);
        pkg.setTailByte((byte) 40);

        pkg = reader.transmit(pkg);
        if (pkg == null || pkg.getData().length < 10) {
            return null;
        }
        byte[] encodeBuff = pkg.getData();
        byte[] sn = new byte[10];
        System.arraycopy(encodeBuff, 0, sn, 0, 10);
        byte[] number = new byte[16];
        System.arraycopy(sn, 0, number, 6, 10);
        return ByteUtil.toHexString(number, 0, 0, number.length);
    }

    /**
     * Returns an empty string when there is no reply or the reply has no data; the text uses the
     * platform charset.
     */
    public String readVersion() throws IOException {
        checkConnected();

        ApduCommand pkg = new ApduCommand();
        pkg.setCommand((byte) 38);
        pkg.setStatus((byte) 0);
        pkg.setTailByte((byte) 38);

        pkg = reader.transmit(pkg);
        if (pkg == null) {
            return "";
        }

        byte[] data = pkg.getData();
        return data != null ? new String(data) : "";
    }

    public int powerOnReader() {
        // This is the only place that sets state 3, which checkConnected requires for most of the
        // other commands.
        if (reader.connect()) {
            reader.setState(3);
            return 0;
        }
        reader.setState(0);
        return -1;
    }

    /**
     * Returns the reply data on status 0; otherwise it logs any reply bytes and throws.
     */
    public byte[] powerOnCard() throws IOException {
        checkConnected();

        ApduCommand pkg = new ApduCommand();
        pkg.setCommand((byte) -15);
        pkg.setStatus((byte) 0);
        pkg.setData(new byte[]{slotType});
        pkg.setTailByte((byte) -15);

        pkg = reader.transmit(pkg);
        if (pkg != null && pkg.getStatus() == 0) {
            return pkg.getData();
        }
        if (pkg != null) {
            DebugLog.log("OTG上电返回: " + ByteUtil.toHexString(pkg.getBytes(), 0, 0, pkg.getBytes().length));
        }

        throw new IOException("SIM卡上电失败");
    }

    public void powerOffCard() throws IOException {
        checkConnected();

        ApduCommand pkg = new ApduCommand();
        pkg.setCommand((byte) -14);
        pkg.setStatus((byte) 0);
        pkg.setData(new byte[]{slotType});
        pkg.setTailByte((byte) -14);

        // The reply is not checked, so a failed power-off is not reported.
        pkg = reader.transmit(pkg);
    }

    /**
     * Returns the reply to command 46 when it is non-empty. Otherwise it builds a name from the
     * hex digits of the serial, and returns an empty string on any failure.
     */
    public String getReaderName() throws IOException {
        checkConnected();
        String readerName = "";
        StringBuffer stringBuffer = new StringBuffer("");
        try {
            ApduCommand pkg = new ApduCommand();
            pkg.setCommand((byte) 46);
            pkg.setStatus((byte) 0);
            pkg.setTailByte((byte) 46);

            pkg = reader.transmit(pkg);
            if (pkg != null && pkg.getData() != null && pkg.getData().length >= 1) {
                Logger2.info("OTGReaderDrvier", "getReaderName success " + new String(pkg.getData()));
                return new String(pkg.getData());
            }

            ApduCommand pkg1 = new ApduCommand();
            pkg1.setCommand((byte) 40);
            pkg1.setStatus((byte) 0);
            pkg1.setTailByte((byte) 40);

            pkg1 = reader.transmit(pkg1);

            if (pkg1 != null && pkg1.getData() != null && pkg1.getData().length >= 1) {

                String sn = new String(pkg1.getData());

                Logger2.info("OTGReaderDrvier", "getReaderName success " + sn);

                // build the name from the hex-coded serial number
                int productType = Integer.parseInt(sn.substring(1, 4), 16);
                int majorVersion = Integer.parseInt(String.valueOf(sn.charAt(5)), 16);
                int minorVersion = Integer.parseInt(String.valueOf(sn.substring(6, sn.length())), 16);

                StringBuffer tempSn = stringBuffer.append(sn.charAt(0)).append(String.valueOf(productType)).append(String.valueOf(sn.charAt(4))).append(String.valueOf(majorVersion));

                String temp = String.valueOf(minorVersion);
                while (temp.length() < 5) {
                    temp = "0" + temp;
                }

                readerName = "SR" + tempSn.append(temp).toString();
            }
        } catch (Exception e) {
            Logger2.debug("OTGReaderDrvier", "getReaderName err", e);
        }
        return readerName;
    }

    public double getBatteryVoltage() throws IOException {
        checkConnected();

        ApduCommand pkg = new ApduCommand();
        pkg.setCommand((byte) -12);
        pkg.setTailByte((byte) -12);

        pkg = reader.transmit(pkg);

        String hint = "电量返回为空 ";

        if (pkg != null && pkg.getStatus() == 0) {
            double voltage = DeviceHelper.parseVoltage(pkg.getData(), 0);
            // Maps the voltage linearly, with 3.4 giving 0 and 4.7 giving 1.0, so 4.05 gives 0.5.
            // The result is not clamped, so voltages outside that range give values below 0 or
            // above 1.
            return (voltage - 3.400) / 1.3000000000000003;
        }

        if (pkg != null) {
            Logger2.debug("OTGReaderDrvier", "电量返回: " + ByteUtil.toHexString(pkg.getBytes(), 0, 0, pkg.getBytes().length));
            hint = "电量返回: " + ByteUtil.toHexString(pkg.getBytes(), 0, 0, pkg.getBytes().length);
        } else {
            Logger2.debug("OTGReaderDrvier", "电量返回为空 ");
        }

        DebugLog.log(hint);
        throw new IOException("获取电量失败");
    }

    /**
     * Only the -11 answer path and setLastIdInfo change this value, so it can hold text from an
     * earlier read.
     */
    public String getLastIdInfo() {
        return lastIdInfo;
    }

    public boolean isCardPresent() throws IOException {
        checkConnected();

        // The raw status byte from the device is interpreted by StringUtil2.isPresent.
        byte status = reader.getCardStatus();
        return StringUtil2.isPresent(status);
    }
}
