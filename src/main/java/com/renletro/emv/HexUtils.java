/*
 * Renders bytes as uppercase hex text, each byte as two digits that appendHexByte takes from
 * HEX_DIGITS; the overloads differ in byte range, spacing between bytes and what they return for
 * null or empty input.
 */
package com.renletro.emv;

public class HexUtils {
  public static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      'A', 'B', 'C', 'D', 'E', 'F' };
  private static final char[] BLANKS = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };

  /**
   * Only the low four bits count, so 0x3A gives 'A'.
   */
  public static char hexDigit(int val) {
    return HEX_DIGITS[(val & 0xF)];
  }

  public static String stripTrailingF(String s) {
    int len = s.length();
    // Trailing 'F' characters are removed: "12FF" becomes "12", and "FFF" becomes "".
    while ((len > 0) && (s.charAt(len - 1) == 'F')) {
      len--;
    }
    return s.substring(0, len);
  }

  public static String toHexString(byte[] buff) {
    if (buff == null) {
      return null;
    }
    return toHexString(buff, 0, buff.length, true);
  }

  public static String toHexString(byte[] buff, int start, int end, boolean bSpaces) {
    if (buff == null) {
      return null;
    }
    // An empty array returns "" here because the loop below appends buff[start] before it checks
    // end.
    if (buff.length == 0) {
      return "";
    }
    StringBuffer s = new StringBuffer();

    int i = start;
    while (true) {
      appendHexByte(s, buff[i]);
      i++;
      if (i >= end) {
        break;
      }
      // Spaces go only between bytes: {0x1A, 0x2B} gives "1A 2B", with no trailing space.
      if (bSpaces) {
        s.append(' ');
      }
    }
    return s.toString();
  }

  public static String toHexString(byte[] buff, boolean bSpaces) {
    if (buff == null) {
      return null;
    }
    return toHexString(buff, 0, buff.length, bSpaces);
  }

  /** len bytes of buff from off as uppercase hex without spaces; "" when len is 0. */
  public static String toHexString(byte[] buff, int off, int len) {
    StringBuffer s = new StringBuffer();
    for (int i = off; i < off + len; i++) {
      appendHexByte(s, buff[i]);
    }
    return s.toString();
  }

  public static String toHexString(byte[] buff, int len) {
    return toHexString(buff, 0, len);
  }

  private static void appendHexByte(StringBuffer s, byte b) {
    // b >> 4 keeps the sign, but hexDigit masks to four bits, so byte -1 yields "FF".
    s.append(hexDigit(b >> 4));
    s.append(hexDigit(b));
  }
}
