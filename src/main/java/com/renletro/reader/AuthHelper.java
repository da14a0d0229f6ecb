package com.renletro.reader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The licence check: the vendor's auth server must authorise this app and device before a card
 * is sent to a decode server. The server answers a JSON object whose "code" is 0 when authorised;
 * any other code is returned to the caller as the read's result. A granted licence is kept for a
 * day unless forceAuth asks the server again.
 */
public class AuthHelper {
    public static final AuthHelper INSTANCE = new AuthHelper();
    /**
     * 24L keeps the product in long: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long GRANT_MILLIS = 24L * 60 * 60 * 1000;

    /** Auth server URL; the system property renletro.auth.url sets it. */
    public String serverUrl = System.getProperty("renletro.auth.url", "https://auth.vendor.example/reader/auth");
    /** Set before authenticate to ask the server even while a licence is kept. */
    public boolean forceAuth;
    private long grantedUntil;

    /** 0 when authorised, the server's code when refused, -10009 when the server can't be asked. */
    public synchronized int authenticate(ReaderConfig config) {
        // forceAuth works once: it is cleared here, so the next call uses the kept licence again.
        boolean force = forceAuth;
        forceAuth = false;
        // While a licence is kept, this returns 0 without contacting the server.
        if (!force && System.currentTimeMillis() < grantedUntil) {
            return 0;
        }
        try {
            // Some field names differ from the getters they read. appKey carries the effective
            // title, packageName the serial number, reader the user name and serial the password.
            // deviceId is computed from the app context when ReaderManager has one, otherwise it
            // comes from the config.
            JSONObject request = new JSONObject()
                    .put("appId", config.getAppId())
                    .put("appKey", config.getEffectiveTitle())
                    .put("packageName", config.getSerialNumber())
                    .put("deviceId", ReaderManager.appContext != null
                            ? DeviceHelper.getDeviceId(ReaderManager.appContext) : config.getDeviceId())
                    .put("deviceKey", config.getDeviceKey())
                    .put("authToken", config.getAuthToken())
                    .put("signature", config.getSignature())
                    .put("challenge", config.getChallenge())
                    .put("region", config.getRegion())
                    .put("reader", config.getUserName())
                    .put("serial", config.getPassword())
                    .put("sdkVersion", config.getSdkVersion());
            JSONObject response = new JSONObject(post(request.toString()));
            int code = response.getInt("code");
            Logger2.info("AuthHelper", "auth result " + code + " " + response.optString("message"));
            // Any refusal clears the kept licence, so the next call asks the server again.
            grantedUntil = code == 0 ? System.currentTimeMillis() + GRANT_MILLIS : 0;
            return code;
        } catch (IOException | JSONException e) {
            // A network error, a body that isn't JSON or a missing "code" all give -10009. The
            // kept licence is left as it was.
            Logger2.error("AuthHelper", "auth server: " + e);
            return -10009;
        }
    }

    private String post(String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            // Both timeouts are in milliseconds.
            conn.setConnectTimeout(ServerTimeouts.authServerTimeout);
            conn.setReadTimeout(ServerTimeouts.authServerTimeoutLimit);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // From status 400 up, the error body is read, so a JSON refusal there still has its
            // code parsed.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // A null stream gives an empty body. That fails JSON parsing, and authenticate returns
            // -10009.
            for (int n; in != null && (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
