/*
 * Converts between hex-string TLV data and parsed entries. The two builders walk the string with a
 * character position, calling getTag, then getLengthAndPosition, then hexField for the value. The
 * packet methods go the other way, prefixing a tag and an encoded length to a value. Positions
 * count hex characters, two per byte, and every read goes through hexField, which throws
 * IllegalArgumentException rather than read past the end.
 */
package com.cylalix.smartpos.tysmartposapi.utils.tlv;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TLV报文
 */
public abstract class TlvUtils
{
    /**
     * 解析TLV数据
     * @param tlv bcd
     * @return 返回
     */
    public static List<Tlv> builderTlvList(String tlv)
    {
        List<Tlv> resultTlvs = new ArrayList<Tlv>();
        int position = 0;// tlv指针

        // An empty string gives an empty result. Each step consumes whole bytes, so an odd-length
        // string leaves one character and the next getTag throws.
        while (position != tlv.length()) {
            String T = getTag(tlv, position);
            position += T.length();
            LPositon tmpResult = getLengthAndPosition(tlv, position);
            int L = tmpResult.get_vL();
            position = tmpResult.get_position();
            // L counts bytes, so V is 2*L characters; for "5A021234" the tag is 5A, L is 2 and V
            // is "1234".
            String V = hexField(tlv, position, L);
            position += V.length();

            resultTlvs.add(new Tlv(T, L, V));
        }
        return resultTlvs;
    }

    /**
     * 解析TLV数据
     * @param tlv bcd code
     * @return Integer:tag,byre[]:value
     */
    public static Map<Integer, byte[]> builderTlvMap(String tlv)
    {
        Map<Integer, byte[]> mTlvMap = new HashMap<Integer, byte[]>();
        int position = 0;// tlv指针

        while (position != tlv.length()) {

            String T = getTag(tlv, position);
            position += T.length();
            LPositon tmpResult = getLengthAndPosition(tlv, position);
            int L = tmpResult.get_vL();
            position = tmpResult.get_position();
            String V = hexField(tlv, position, L);
            position += V.length();
            Integer tmpT = null;
            try {
                // If the tag text is not valid hex, the whole result is dropped and null is
                // returned instead of a partial map.
                tmpT = Integer.valueOf(T, 16);
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // A repeated tag overwrites the earlier value.
            mTlvMap.put(tmpT, GPMethods.str2bytes(V));
        }

        return mTlvMap;

    }

    /**
     * @param tlv
     *      String
     * @param position
     *
     * @return LPositon Object
     */
    private static LPositon getLengthAndPosition(String tlv, int position)
    {
        int length;
        int lengthByte = Integer.parseInt(hexField(tlv, position, 1), 16);

        // 检查最高位,判断是否是多字节
        if (((lengthByte >>> 7) & 0x01) == 0) {
            // 最高位位zero
            length = lengthByte;
            position += 2;
        } else {
            // 最高位位one
            // 后续L的字节长度
            int n = lengthByte & 0x7f;
            // A prefix of 0x80 names no length bytes and is rejected.
            if (n == 0) {
                throw new IllegalArgumentException("Invalid TLV length field");
            }
            length = Integer.parseInt(hexField(tlv, position + 2, n), 16);
            if (length < 0) {
                throw new IllegalArgumentException("Invalid TLV length field");
            }
            // Skips the prefix byte and the n length bytes; for "820100" n is 2, the length is
            // 0x0100 = 256, and the position moves 6 characters.
            position += 2 + 2 * n;
        }
        return new LPositon(length, position);
    }

    /**
     * @param tlv
     *      bcd
     * @param position
     *      start of the field
     * @param byteCount
     *      number of bytes in the field
     * @return the hex characters of the field
     */
    private static String hexField(String tlv, int position, int byteCount)
    {
        // Requests must fit in whole bytes: with 7 characters and position 4, (7-4)/2 is 1, so
        // asking for 2 bytes throws even though 3 characters remain.
        if (position < 0 || byteCount < 0 || position > tlv.length()
                || byteCount > (tlv.length() - position) / 2) {
            throw new IllegalArgumentException("TLV data truncated");
        }
        return tlv.substring(position, position + 2 * byteCount);
    }

    /**
     * @param tlv
     *      bcd
     * @param position
     * @return String tag
     */
    private static String getTag(String tlv, int position)
    {
        int endPosition = position;
        int TBitBin = Integer
                .parseInt(hexField(tlv, endPosition, 1), 16) & 0x1f;

        // Low five bits all set means the tag continues; for "9F02", 0x9F & 0x1F is 0x1F and 0x02
        // has its top bit clear, giving the two-byte tag 9F02.
        if (TBitBin == 0x1f) { // 前5位都为1,则存在后续TAG
            endPosition += 2;
            // 检测后续Byte最高位是否为1，是，则再检测后一字节
            TBitBin = Integer.parseInt(hexField(tlv, endPosition, 1), 16) & 0x80;
            if (TBitBin == 0x80) { // 后第一字节最高位为1,则再检测后一字节
                // A set top bit on the second byte adds one more byte, so tags here are at most
                // three bytes and the third byte is not examined.
                endPosition += 4;
            } else {
                endPosition += 2;
            }
        } else {
            endPosition += 2;
        }
        return hexField(tlv, position, (endPosition - position) / 2);
    }

    public static String packet(String tag, String value) {
        String tagSrc = "";
        // A null or empty tag or value yields an empty string, not an entry with zero length.
        if (tag == null || tag.length() == 0 || value == null || value.length() == 0)
            return "";

        // An odd-length value is padded with a leading 0 so that it counts whole bytes.
        if (value.length() % 2 != 0) {
            value = "0" + value;
        }
        StringBuilder temp = new StringBuilder();
        int len = value.length() / 2;
        // Lengths under 0x80 use one byte, 0x80 to 0xFF get prefix 81 plus one length byte, and
        // 0x100 and up get 82 plus a width of 4, so 300 bytes becomes 82 followed by the length at
        // width 4.
        if (len < 0x80) {
            tagSrc = GPMethods.Int2HexStr(len, 2);
        } else if (len >= 0x80 && len < 0x100) {
            tagSrc = "81" + GPMethods.Int2HexStr(len, 2);
        } else if (len >= 0x100) {
            tagSrc = "82" + GPMethods.Int2HexStr(len, 4);
        }
        temp.append(tag + tagSrc + value);
        return temp.toString();
    }

    /**
     * Uses the same length encoding as the string overload, but the value is hex-encoded from
     * bytes and needs no padding.
     */
    public static String packet(String tag, byte[] value) {
        String tagSrc = "";
        if (tag == null || tag.length() == 0 || value == null || value.length == 0)
            return "";

        StringBuilder temp = new StringBuilder();
        int len = value.length;
        if (len < 0x80) {
            tagSrc = GPMethods.Int2HexStr(len, 2);
        } else if (len >= 0x80 && len < 0x100) {
            tagSrc = "81" + GPMethods.Int2HexStr(len, 2);
        } else if (len >= 0x100) {
            tagSrc = "82" + GPMethods.Int2HexStr(len, 4);
        }
        temp.append(tag + tagSrc + GPMethods.bytesToHexString(value));
        return temp.toString();
    }
}
