package com.renletro.icardreader.model;

import com.renletro.cv.IdInfoParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An identity card as read: resident card, foreign permanent resident card ("I") or Hong Kong,
 * Macao and Taiwan residence permit ("J"). resCode 0 means the read succeeded.
 */
public class IdentityCardZ {
    public int resCode;
    public byte[] avatar, originalBytes, originalBytesNotDecode;
    public String originalString, originalStringNotDecode, idType, CertType;
    public String name, chineseName, englishName, gender, ethnicity, nationality;
    public String birth, birthPrim, cardNo, address, authority, authorityCode;
    public String period, periodPrim, periodStart, periodEnd, issuanceDate, expiryDate;
    public String PassCardNo, PassNu, dn, UUID, timeTag, nfcSignature, idCardVersion;

    /** yyyyMMdd becomes yyyy年MM月dd日; anything else is returned unchanged. */
    public String formatBirth(String birth) {
        // Only the length is checked. "19900101" gives "1990年01月01日", and any 8 characters are
        // split the same way.
        if (birth == null || birth.length() != 8) {
            return birth;
        }
        return birth.substring(0, 4) + "年" + birth.substring(4, 6) + "月" + birth.substring(6, 8) + "日";
    }

    /** Two yyyyMMdd dates become yyyy.MM.dd-yyyy.MM.dd; a non-date end (长期) is kept as it is. */
    public String formatPeriod(String from, String to) {
        // Example: "20200101" and "20400101" give "2020.01.01-2040.01.01". A null date shows as
        // "null".
        return dotted(from) + "-" + dotted(to);
    }

    private static String dotted(String date) {
        if (date == null || date.length() != 8) {
            return date;
        }
        return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8);
    }

    /** UCS-2LE text of len bytes from off, trimmed; null when the block is too short. */
    public static String extract(byte[] buf, int off, int len) {
        // len should be even, since each character takes two bytes. A short block gives null, so a
        // field is empty instead of the call throwing.
        if (buf == null || off + len > buf.length) {
            return null;
        }
        // trim removes leading and trailing characters up to U+0020, spaces and NULs alike.
        return new String(buf, off, len, StandardCharsets.UTF_16LE).trim();
    }

    /**
     * Foreign permanent resident card: English name 120, gender 2, number 30, nationality 6,
     * Chinese name 30, valid from 16, valid to 16, birthday 16, version 4, authority code 8, type 2.
     */
    public static Map<String, String> extractFPRIDInfo(byte[] text, Object unused) {
        // The offsets run on to 248, and the 2-byte type stored there is not read. ID_ASSIGN_ORG
        // holds the authority code, and the nationality stays a code, not a name.
        Map<String, String> map = new HashMap<String, String>();
        map.put("ID_NAME", extract(text, 0, 120));
        map.put("ID_GENDER_NAME", IdInfoParser.genderName(extract(text, 120, 2)));
        map.put("ID_NUMBER", extract(text, 122, 30));
        map.put("ID_NATION_NAME", extract(text, 152, 6));
        map.put("ID_CHINESE_NAME", extract(text, 158, 30));
        map.put("ID_VALID_FROM", extract(text, 188, 16));
        map.put("ID_VALID_TO", extract(text, 204, 16));
        map.put("ID_BIRTHDAY", extract(text, 220, 16));
        map.put("ID_VERSION", extract(text, 236, 4));
        map.put("ID_ASSIGN_ORG", extract(text, 240, 8));
        return map;
    }

    /**
     * Hong Kong, Macao and Taiwan residence permit: the resident layout without nation, then pass
     * number 18 at 220 and issue count 4 at 238.
     */
    public static Map<String, String> extractGATIDInfo(byte[] text, Object unused) {
        // The shared fields use the resident offsets; the 4 bytes read at 32 are dropped from the
        // result.
        Map<String, String> map = IdInfoParser.parse(text, null);
        map.remove("ID_NATION_NAME");
        map.put("ID_ACESSNUM", extract(text, 220, 18));
        map.put("ID_SIGNNUM", extract(text, 238, 4));
        return map;
    }
}
