package com.renletro.icardreader.tools;

import android.util.Base64;

import com.renletro.cv.ByteUtil;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card data conversions: the decode server's JSON text to a card, and raw card bytes to the
 * hex text kept in originalString.
 */
public class IData {

    /**
     * Reads the JSON keys name, englishName, gender, nation, birthday (yyyyMMdd), address, idNum,
     * issueOrg, effectDate, expireDate, idType, dn and photo (Base64). Text that is not JSON gives
     * a card holding only originalString.
     */
    public static IdentityCardZ parse(String text) {
        IdentityCardZ card = new IdentityCardZ();
        // Set before parsing so it survives text that is not JSON.
        card.originalString = text;
        try {
            JSONObject json = new JSONObject(text);
            card.idType = json.optString("idType", null);
            card.englishName = json.optString("englishName", null);
            card.gender = json.optString("gender", null);
            card.birth = json.optString("birthday", null);
            // Only an 8-character birthday is reformatted; any other text is copied as it is.
            card.birthPrim = card.formatBirth(card.birth);
            card.address = json.optString("address", null);
            card.cardNo = json.optString("idNum", null);
            card.dn = json.optString("dn", null);
            String from = json.optString("effectDate", null);
            String to = json.optString("expireDate", null);
            // A foreign card ("I") puts the shared keys into its own fields; every other type
            // fills the resident fields. IdCardDataUtil.toJson writes the same mapping back, so
            // the two must stay in step.
            if ("I".equals(card.idType)) {
                card.chineseName = json.optString("name", null);
                card.nationality = json.optString("nation", null);
                card.authorityCode = json.optString("issueOrg", null);
                card.issuanceDate = from;
                card.expiryDate = to;
            } else {
                card.name = json.optString("name", null);
                card.ethnicity = json.optString("nation", null);
                card.authority = json.optString("issueOrg", null);
                card.periodStart = from;
                card.periodEnd = to;
                // A missing date shows as "null" in period.
                card.period = from + "-" + to;
                card.periodPrim = card.formatPeriod(from, to);
            }
            if (json.has("photo")) {
                card.avatar = Base64.decode(json.getString("photo"), Base64.DEFAULT);
            }
        } catch (JSONException | IllegalArgumentException e) {
            Logger2.error("IData", "card text is not JSON: " + e.getMessage());
        }
        return card;
    }

    /** Uppercase hex of the whole array; null gives "". */
    public static String encode(byte[] data) {
        // Example: {0x0A, (byte) 0xFF} gives "0AFF".
        return data == null ? "" : ByteUtil.toHexString(data, 0, 0, data.length);
    }
}
