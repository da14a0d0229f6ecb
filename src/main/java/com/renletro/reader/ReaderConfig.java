/*
 * Holds reader, session and card settings as a serializable bean. The no-argument constructor
 * fills in the defaults, setters either return this for chaining or return void, and getters hand
 * back the stored objects themselves, including the live lists. The Context and the two JSONObject
 * fields are transient, so they are lost on Java serialization and must be set again;
 * readAuthTokenFile, for example, returns null without a Context. addCard is the only method here
 * that orders the card list.
 */
package com.renletro.reader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReaderConfig implements Serializable {

    private boolean autoReconnect;
    private String authCode;
    private String cardType;
    private String cardUid;
    private String sessionId;
    private String user_name;
    private String password;
    private String token;
    private String deviceId;
    private String serialNumber, deviceModel, extraInfo, note, tokenPath;
    /**
     * blockCounters gets six slots in the constructor. getBlockCounter and setBlockCounter do no
     * range check, so an index outside 0-5 throws ArrayIndexOutOfBoundsException.
     */
    private int readMode, maxRetries, blockCounters[], mode;
    private String sdkVersion, apiVersion;
    private boolean secure;
    /**
     * pastCards is only created and returned here. cards is the list that addCard and clearCards
     * maintain.
     */
    private List<ServerAddress> pastCards, cards;
    private Map<String, String> extras;
    private String appId, language, region, country, vendor, label, title, serverUrl, hardwareVersion;
    private boolean enabled;
    private String firmwareVersion;
    /**
     * Transient, so null after deserialization whatever it held before.
     */
    private transient JSONObject configJson;
    private String defaultTitle, address, checksum, description;
    private boolean verified;
    private transient JSONObject extraJson;
    /**
     * authToken, sessionKey, deviceKey, signature, challenge, responseData and errorMessage all
     * start as empty strings and change only through their setters.
     */
    private String authToken;
    private String sessionKey;
    private String deviceKey;
    private String signature;
    private String challenge;
    private String responseData;
    private String errorMessage;
    private String displayName;

    public JSONObject getExtraJson() {
        return extraJson;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getSignature() {
        return signature;
    }
    public String getChallenge() {
        return challenge;
    }
    /**
     * 0 unless setMaxRetries was called.
     */
    public int getMaxRetries() {
        return maxRetries;
    }
    /**
     * Zeroes each slot in place and keeps the same array.
     */
    public void resetBlockCounters() {
        for(int i = 0; i < blockCounters.length; i++) {
            blockCounters[i] = 0;
        }
    }

    public String getResponseData() {
        return responseData;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * Transient like the JSON fields, so setContext must be called again after deserialization.
     */
    private transient Context context;

    /**
     * Reads the AUTH_TOKEN asset line by line and ends every line with a newline, so a file
     * holding "abc" yields "abc\n". Returns null when no Context is set or when opening or reading
     * throws; that case is logged.
     */
    public String readAuthTokenFile() {
        if (this.context == null) {
            return null;
        }
        try {
            InputStream is = this.context.getAssets().open("AUTH_TOKEN");//根路径

            InputStreamReader inputStreamReader =new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer("");
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            inputStreamReader.close();
            is.close();
            return sb.toString();
        } catch (Exception e) {
            Logger2.info("无令牌文件");
            return null;
        }
    }

    /**
     * label, title, description, serialNumber, deviceModel and displayName are left null and mode
     * is left 0. getEffectiveTitle therefore returns the empty defaultTitle until setTitle is
     * called.
     */
    public ReaderConfig() {
        autoReconnect = true;
        readMode = 1;
        blockCounters = new int[]{0, 0, 0, 0, 0, 0};
        sdkVersion = "4.01.14_20_release";
        apiVersion = "4.0";
        secure = false;
        pastCards = new ArrayList<ServerAddress>();
        cards = new ArrayList<ServerAddress>();
        maxRetries = 0;
        extras = new HashMap<String, String>();
        language = "";
        region = "";
        country = "";
        vendor = "";
        serverUrl = "";
        hardwareVersion = "";
        enabled = true;
        firmwareVersion = "";
        configJson = null;
        defaultTitle = "";
        address = "";
        checksum = "";
        extraInfo = "";
        note = "";
        verified = false;
        extraJson = null;
        appId = "";
        tokenPath = "";
        authCode = "";
        cardType = "";
        cardUid = "";
        sessionId = "";
        user_name = "";
        password = "";
        token = "";
        deviceId = "";
        authToken = "";
        sessionKey = "";
        deviceKey = "";
        signature = "";
        challenge = "";
        responseData = "";
        errorMessage = "";
    }

    public ReaderConfig setReadMode(int readMode) {
        this.readMode = readMode;
        return this;
    }

    public ReaderConfig setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * A card already present by equals is left where it is. Otherwise the list is rebuilt with the
     * new card at index 0 followed by the earlier cards in order, so adding C to [A, B] gives [C,
     * A, B]. The same list object is kept, so lists obtained from getCards see the change.
     */
    public ReaderConfig addCard(ServerAddress card) {
        if(this.cards.contains(card)) {
            return this;
        }
        if (!this.cards.isEmpty() && (this.cards.size() > 0)) {
            List<ServerAddress> arrayList = new ArrayList<ServerAddress>();
            arrayList.add(card);
            int i;
            for (i = 0; i < this.cards.size(); i++) {
                arrayList.add(this.cards.get(i));
            }
            this.cards.clear();
            for (ServerAddress entityObj : arrayList) {
                this.cards.add(entityObj);
            }
            arrayList = null;
        } else {
            this.cards.add(card);
        }
        return this;
    }

    public ReaderConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public ReaderConfig setConfigJson(JSONObject configJson) {
        this.configJson = configJson;
        return this;
    }

    public ReaderConfig setSecure(boolean secure) {
        this.secure = secure;
        return this;
    }

    public String getAppId() {
        return this.appId;
    }

    /**
     * The index must be 0-5, the size set by the constructor.
     */
    public void setBlockCounter(int index, int value) {
        this.blockCounters[index] = value;
    }

    public ReaderConfig setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public ReaderConfig setLabel(String label) {
        this.label = label;
        return this;
    }

    public ReaderConfig setExtraJson(JSONObject extraJson) {
        this.extraJson = extraJson;
        return this;
    }


    public ReaderConfig setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        return this;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public ReaderConfig setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public ReaderConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public ReaderConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    public int getBlockCounter(int i) {
        return this.blockCounters[i];
    }

    public ReaderConfig setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getLabel() {
        return this.label;
    }

    public ReaderConfig setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    /**
     * Only a null title falls back to defaultTitle; an empty title is returned as it is.
     */
    public String getEffectiveTitle() {
        return this.title == null ? this.defaultTitle : this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public int getReadMode() {
        return readMode;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardUid(String cardUid) {
        this.cardUid = cardUid;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the live list, so changes a caller makes alter this config directly.
     */
    public List<ServerAddress> getPastCards() {
        return this.pastCards;
    }

    public ReaderConfig setUserName(String userName) {
        this.user_name = userName;
        return this;
    }

    public void clearCards() {
        this.cards.clear();
    }

    /**
     * Cards added through this returned list bypass addCard's duplicate check and ordering.
     */
    public List<ServerAddress> getCards() {
        return this.cards;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * token is a separate field from authToken, which setAuthToken and getAuthToken use.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return this.user_name;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPassword() {
        return this.password;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getRegion() {
        return this.region;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getCountry() {
        return this.country;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public ReaderConfig setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
        return this;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getHardwareVersion() {
        return this.hardwareVersion;
    }

    public ReaderConfig setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public ReaderConfig setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
        return this;
    }

    public ReaderConfig setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public JSONObject getConfigJson() {
        return this.configJson;
    }

    public void setAuthToken(String token){
        this.authToken = token;
    }

    public String getDefaultTitle() {
        return this.defaultTitle;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getAddress() {
        return this.address;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public void setSignature(String deviceKey) {
        this.signature = deviceKey;
    }

    public boolean isVerified() {
        return this.verified;
    }
    public void setChallenge(String challenge){
        this.challenge = challenge;
    }
    /**
     * Returns displayName unless it is null or blank after trimming; in that case it returns
     * label, which stays null until setLabel is called.
     */
    @Override
    public String toString() {
        return (this.displayName == null || this.displayName.trim().length()==0) ? this.label : this.displayName;

    }
}
