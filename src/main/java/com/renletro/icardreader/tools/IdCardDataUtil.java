package com.renletro.icardreader.tools;

import android.util.Base64;

import com.renletro.icardreader.model.IdentityCardZ;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 身份证数据转换: the card as the JSON text handed to the app.
 */
public class IdCardDataUtil {

    /**
     * JSON with the keys the app reads: name, englishName, gender, nation, birthday (yyyyMMdd), idNum,
     * address, issueOrg, effectDate, expireDate, idType, dn, photo (Base64). A foreigner card ("I")
     * gives its Chinese name, nationality, authority code and issue/expiry dates under the same keys.
     */
    public static String toJson(IdentityCardZ card) {
        boolean foreign = "I".equals(card.idType);
        JSONObject json = new JSONObject();
        try {
            // Null fields become "", so every key is always present, and IData.parse reads them
            // back as "" rather than null.
            json.put("name", text(foreign ? card.chineseName : card.name));
            json.put("englishName", text(card.englishName));
            json.put("gender", text(card.gender));
            json.put("nation", text(foreign ? card.nationality : card.ethnicity));
            json.put("birthday", text(card.birth));
            json.put("idNum", text(card.cardNo));
            json.put("address", text(card.address));
            json.put("issueOrg", text(foreign ? card.authorityCode : card.authority));
            json.put("effectDate", text(foreign ? card.issuanceDate : card.periodStart));
            json.put("expireDate", text(foreign ? card.expiryDate : card.periodEnd));
            json.put("idType", text(card.idType));
            json.put("dn", text(card.dn));
            // NO_WRAP keeps the Base64 on one line; IData.parse decodes it with DEFAULT, which
            // accepts that form.
            json.put("photo", card.avatar == null ? "" : Base64.encodeToString(card.avatar, Base64.NO_WRAP));
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
