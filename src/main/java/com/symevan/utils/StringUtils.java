package com.symevan.utils;

public final class StringUtils {

	/**
	 * Turns one hex byte into its 8 binary digits, most significant first: "0a" gives "00001010".
	 */
	public static String convertHexToBinary(String hexByte) {
		// More than two hex digits give over 8 binary digits; non-hex input throws
		// NumberFormatException.
		String binary = Integer.toBinaryString(Integer.parseInt(hexByte, 16));
		while (binary.length() < 8) {
			binary = "0" + binary;
		}
		return binary;
	}
}
