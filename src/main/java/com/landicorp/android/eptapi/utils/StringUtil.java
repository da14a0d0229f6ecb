package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;

public class StringUtil {
	/**
	 * GBK bytes of the text; null for null.
	 */
	public static byte[] getGBK(String text) {
		// Charset.forName throws when the platform has no GBK charset.
		return text == null ? null : text.getBytes(Charset.forName("GBK"));
	}
}
