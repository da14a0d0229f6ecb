/*
 * Converts between text, bytes and hex. Plain text uses UTF-8, except toGBK, which delegates to
 * StringUtil. Hex is written as two uppercase digits per byte and read in either case, so "9f02"
 * comes back as "9F02".
 */
package com.landicorp.android.eptapi.utils;

import java.nio.charset.StandardCharsets;

/**
 * Byte/text conversions. Every method returns null for null input.
 */
public class BytesUtil {
	/**
	 * An uppercase table makes all output hex uppercase.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String fromBytes(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public static byte[] toBytes(String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toGBK(String text) {
		return StringUtil.getGBK(text);
	}

	/**
	 * "9F02" -> {0x9F, 0x02}. An odd trailing digit is ignored.
	 */
	public static byte[] hexString2Bytes(String hex) {
		if (hex == null) {
			return null;
		}
		// Integer division drops the last digit of odd-length input: "ABC" gives one byte, taken
		// from "AB".
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Any non-hex pair throws NumberFormatException; "FF" parses to 255, and the cast
			// stores it as -1.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	public static String bytes2HexString(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask strips sign extension: (byte)0x9F is -97, -97 >> 4 is -7, and -7 & 0x0f is
			// 9, giving "9".
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}
}
