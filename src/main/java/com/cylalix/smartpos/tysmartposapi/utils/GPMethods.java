/*
 * Static, stateless helpers for hex conversion, XOR, fixed-width padding, 3DES ECB and reading
 * Android system properties, so any one can be called on its own. desecb relies on str2bytes for
 * its hex input and bytesToHexString for its hex output.
 */
package com.cylalix.smartpos.tysmartposapi.utils;

import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 十六进制、异或、3DES等通用方法
 */
public class GPMethods {
	/**
	 * Digit table indexed by nibble value, so all hex output is lowercase.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** 字节数组转小写十六进制串，null返回null */
	public static String bytesToHexString(byte[] src) {
		return src == null ? null : bytesToHexString(src, src.length);
	}

	public static String bytesToHexString(byte[] src, int len) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(len * 2);
		// Stops at len or at the array end, whichever comes first, so a len past the array does
		// not throw. For example, bytes 0x1F, 0xA0 give "1fa0".
		for (int i = 0; i < len && i < src.length; i++) {
			// Masking with 0x0f after the shift drops the sign bits a negative byte brings. For
			// example, (byte)0xA0 >> 4 is -6, and -6 & 0x0f is 10, giving 'a'.
			sb.append(HEX[(src[i] >> 4) & 0x0f]).append(HEX[src[i] & 0x0f]);
		}
		return sb.toString();
	}

	/** 十六进制串转字节数组 */
	public static byte[] str2bytes(String src) {
		if (src == null) {
			return null;
		}
		String hex = src.trim();
		// An odd length gets a leading 0, so "abc" parses as 0x0a 0xbc. A non-hex character makes
		// parseInt throw NumberFormatException.
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}

	/** 字符串按字节转十六进制串 */
	public static String str2HexStr(String str) {
		// Uses the platform default charset, so non-ASCII text can give different hex depending on
		// that setting.
		return bytesToHexString(str.getBytes());
	}

	/** 整数转定长十六进制串（左补0） */
	public static String Int2HexStr(int value, int len) {
		String hex = Integer.toHexString(value);
		// Values that are too long keep only the low-order digits; for example, 0x12345 with len 4
		// gives "2345". Negative values use two's-complement form, so -1 with len 4 gives "ffff".
		if (hex.length() > len) {
			return hex.substring(hex.length() - len);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length(); i < len; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}

	/** 大端无符号字节转整数 */
	public static int bytes2Int(byte[] bytes) {
		int ret = 0;
		for (byte b : bytes) {
			// Shifts in each byte as unsigned, so bytes 0x01, 0x02 give 258 and an empty array
			// gives 0. More than four bytes shift the earliest ones out, keeping only the last
			// four.
			ret = (ret << 8) | (b & 0xff);
		}
		return ret;
	}

	public static byte[] doXOR(byte[] a, byte[] b) {
		// The result length is that of the shorter input, so the extra bytes of the longer array
		// are dropped.
		byte[] ret = new byte[Math.min(a.length, b.length)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) (a[i] ^ b[i]);
		}
		return ret;
	}

	/** 左补0到len字节（2*len个字符） */
	public static String paddingLeft0(String src, int len) {
		StringBuilder sb = new StringBuilder();
		// len counts bytes, so the target is 2*len characters. For example, ("ab", 2) gives
		// "00ab", and a src already that long or longer is returned unchanged.
		for (int i = src.length(); i < len * 2; i++) {
			sb.append('0');
		}
		return sb.append(src).toString();
	}

	/**
	 * 3DES ECB（无填充），mode 0加密，其他解密，十六进制输入输出
	 */
	public static String desecb(String key, String data, int mode) {
		try {
			byte[] k = str2bytes(key);
			byte[] k24 = new byte[24];
			// Expands a 16-byte double-length key to the 24 bytes DESede needs by repeating its
			// first 8 bytes as the third part. Bytes past 16 are ignored, and a key shorter than
			// 16 bytes throws inside the try and yields null.
			System.arraycopy(k, 0, k24, 0, 16);
			System.arraycopy(k, 0, k24, 16, 8);
			// NoPadding means data must be a whole multiple of 8 bytes (16 hex characters).
			// Otherwise doFinal throws and the method returns null.
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
			return bytesToHexString(cipher.doFinal(str2bytes(data)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 读系统属性 */
	public static String getProperty(String key, String def) {
		try {
			// Reaches the non-public SystemProperties class through reflection. If the class or
			// method cannot be found or called, for instance off Android, the given default is
			// returned.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			return def;
		}
	}
}
