package com.renletro.cv;

import com.renletro.icardreader.model.IdentityCardZ;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses the 256-byte text block of a resident identity card (UCS-2LE): name 30, gender 2,
 * nation 4, birthday 16, address 70, number 36, issuing authority 30, valid from 16, valid to 16.
 */
public class IdInfoParser {
    /**
     * The index is the nation code minus one, so the order must follow codes 01 to 56.
     */
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水",
            "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
            "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * Offsets and lengths count bytes, two per character. The fields end at 220, and the rest of
     * the 256 bytes is not read. A block too short for a field gives null for that key.
     */
    public static Map<String, String> parse(byte[] text, Object unused) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ID_NAME", IdentityCardZ.extract(text, 0, 30));
        map.put("ID_GENDER_NAME", genderName(IdentityCardZ.extract(text, 30, 2)));
        map.put("ID_NATION_NAME", nationName(IdentityCardZ.extract(text, 32, 4)));
        map.put("ID_BIRTHDAY", IdentityCardZ.extract(text, 36, 16));
        map.put("ID_ADDRESS", IdentityCardZ.extract(text, 52, 70));
        map.put("ID_NUMBER", IdentityCardZ.extract(text, 122, 36));
        map.put("ID_ASSIGN_ORG", IdentityCardZ.extract(text, 158, 30));
        map.put("ID_VALID_FROM", IdentityCardZ.extract(text, 188, 16));
        map.put("ID_VALID_TO", IdentityCardZ.extract(text, 204, 16));
        return map;
    }

    /** Gender code 1 is male, 2 female; other codes are kept as they are. */
    public static String genderName(String code) {
        if ("1".equals(code)) {
            return "男";
        }
        if ("2".equals(code)) {
            return "女";
        }
        return code;
    }

    /** Nation codes 01-56 by the national standard, 97 other, 98 foreign origin. */
    static String nationName(String code) {
        // A null or non-numeric code raises NumberFormatException here and comes back unchanged.
        try {
            // Leading zeros are accepted: "01" gives the first entry.
            int n = Integer.parseInt(code);
            if (n >= 1 && n <= NATIONS.length) {
                return NATIONS[n - 1];
            }
            if (n == 97) {
                return "其他";
            }
            if (n == 98) {
                return "外国血统中国籍人士";
            }
        } catch (NumberFormatException e) {
            // not a code: kept as it is
        }
        return code;
    }
}
