/*
 * Builds the identifiers and hashes sent to the auth server from the Android ID, build fields,
 * package name, signing certificate and date, and holds the texts logged for result codes. Most
 * values are uppercase hex digests made by hashSecret, so the device ID, device key and challenge
 * all change when the Android ID changes, and the challenge also changes each calendar day. The
 * only state kept is the session key, fixed for as long as the class stays loaded.
 */
package com.renletro.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import com.renletro.cv.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Device identity, the hashes the auth server is sent, and the texts of the SDK's error codes.
 * Called both statically and through INSTANCE.
 */
public class DeviceHelper {
    public static final DeviceHelper INSTANCE = new DeviceHelper();
    /**
     * A random UUID with its hyphens removed and uppercased: 32 hex characters, new each time the
     * class is loaded in a process.
     */
    private static final String SESSION_KEY = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);

    public static String getTimeTag() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** A little-endian millivolt value at off, in volts. */
    public static double parseVoltage(byte[] data, int off) {
        // The low byte comes first: bytes 0xD2, 0x0F give 0x0FD2 = 4050 mV, returned as 4.05; off
        // and off + 1 must both lie inside data.
        return ((data[off] & 0xff) + ((data[off + 1] & 0xff) << 8)) / 1000.0;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing Android ID becomes "", so every hash built from it still gets a non-null
        // input.
        return id == null ? "" : id;
    }

    /** The device ID the licence is bound to. */
    public static String getDeviceId(Context context) {
        // First 16 of the 64 hex characters of the SHA-256 of Android ID, manufacturer and model
        // joined with no separator.
        return hashSecret(getAndroidId(context) + Build.MANUFACTURER + Build.MODEL).substring(0, 16);
    }

    /** The terminal's own serial number, on POS terminals. */
    @SuppressWarnings("deprecation")
    public static String getTerminalId(Context context) {
        // An unset or unknown build serial gives "" instead of the placeholder text.
        return Build.SERIAL == null || Build.UNKNOWN.equals(Build.SERIAL) ? "" : Build.SERIAL;
    }

    public static String getDeviceKey(Context context) {
        return hashSecret(context.getPackageName() + getAndroidId(context));
    }

    /** The licence token shipped as the app asset AUTH_TOKEN, or "" when there is none. */
    public static String getAuthToken(Context context) {
        String token = new ReaderConfig().setContext(context).readAuthTokenFile();
        // Surrounding whitespace is trimmed, so a trailing newline in the token text does not
        // reach the server.
        return token == null ? "" : token.trim();
    }

    /** SHA-256 of the app's signing certificate. */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first certificate is hashed; no signatures or an unknown package name give
            // "".
            if (info.signatures != null && info.signatures.length > 0) {
                Signature s = info.signatures[0];
                return ByteUtil.toHexString(sha256(s.toByteArray()), 0, 0, 32);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("DeviceHelper", "no package info: " + e.getMessage());
        }
        return "";
    }

    /** The device's challenge for the auth server, made from the device ID. */
    public static String getChallenge(Context context) {
        // The first 8 characters of the time tag are yyyyMMdd, so the challenge stays the same
        // through one local calendar day.
        return hashSecret(getDeviceId(context) + getTimeTag().substring(0, 8));
    }

    public static String getSessionKey() {
        return SESSION_KEY;
    }

    /** Region code of the device's locale. */
    public static String getRegionCode(Context context) {
        // The country of the default locale, which is "" when the locale sets none.
        return Locale.getDefault().getCountry();
    }

    /** Uppercase hex SHA-256 of the text. */
    public static String hashSecret(String text) {
        return ByteUtil.toHexString(sha256(text.getBytes(StandardCharsets.UTF_8)), 0, 0, 32);
    }

    /** Uppercase hex MD5 of the text. */
    public static String encodeText(String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return ByteUtil.toHexString(md5, 0, 0, md5.length);
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-256 are required of every Java platform, so these catches only turn the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs the outcome of a read. */
    public static void reportResult(int code, ReaderConfig config) {
        // A code missing from the map logs as "null" inside the parentheses.
        Logger2.info("DeviceHelper", "read result " + code + " (" + getErrorMap().get(code) + "), reader " + config.getUserName());
    }

    public static Map<Integer, String> getErrorMap() {
        // A new map is built on each call, so a caller may change the returned map without
        // affecting any other caller.
        Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(0, "成功");
        map.put(-100, "读卡器类型错误");
        map.put(-99, "读卡异常");
        map.put(-8, "未读到照片");
        map.put(-7, "读卡被中断");
        map.put(-4, "读卡器未连接");
        map.put(2, "卡片上电失败");
        map.put(6, "设备未授权");
        map.put(-10007, "读卡超时");
        map.put(-10009, "连接授权服务器失败");
        map.put(-10010, "未配置解码服务器");
        map.put(-10011, "连接解码服务器失败");
        map.put(-10012, "解码服务器无应答");
        map.put(-10102, "读卡器未连接");
        map.put(-10104, "打开身份证无应答");
        map.put(-10106, "打开身份证失败，请放好身份证");
        map.put(-10113, "读卡器无应答");
        map.put(-10115, "身份证认证失败");
        map.put(-10119, "读身份证信息无应答");
        map.put(-10121, "读身份证信息失败");
        map.put(-10131, "读卡器无应答");
        map.put(-10132, "读卡器应答错误");
        map.put(-10133, "读身份证失败");
        map.put(-10134, "读防伪码无应答");
        map.put(-10135, "读防伪码应答错误");
        map.put(-10136, "读防伪码失败");
        map.put(-10316, "解码服务器拒绝解码");
        map.put(-10317, "解码服务器应答错误");
        map.put(-10331, "解码服务器解码失败");
        return map;
    }
}
