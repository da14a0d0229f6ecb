// Stand-in data loader for the simulated ID-card reader, ID card and SIM: reads the data file
// stubs/data/reader/sim-card.json (another file through the system property renletro.sim.data).
package com.renletro.sim;

import com.renletro.cv.ByteUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SimData {
    private static SimData instance;

    public final JSONObject reader;
    public final JSONObject idCardFields;
    public final SimCard idCard;
    public final SimCard sim;

    private SimData(JSONObject json) throws JSONException {
        reader = json.getJSONObject("reader");
        idCardFields = json.optJSONObject("idCard");
        idCard = idCardFields == null ? null : card(idCardFields);
        JSONObject simJson = json.optJSONObject("sim");
        sim = simJson == null ? null : card(simJson);
    }

    private static SimCard card(JSONObject json) throws JSONException {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        JSONObject f = json.getJSONObject("files");
        for (Iterator<String> it = f.keys(); it.hasNext(); ) {
            String fid = it.next();
            byte[] content = ByteUtil.hexToBytes(f.getString(fid));
            files.put(fid, content == null ? new byte[0] : content);
        }
        byte[] atr = ByteUtil.hexToBytes(json.optString("atr", ""));
        return new SimCard(atr == null ? new byte[0] : atr, ByteUtil.hexToBytes(json.getString("uid")), files);
    }

    public static synchronized SimData get() {
        if (instance == null) {
            String path = System.getProperty("renletro.sim.data", "stubs/data/reader/sim-card.json");
            try {
                instance = new SimData(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("simulated reader data " + path, e);
            }
        }
        return instance;
    }

    /** Reloads the data file on next use, giving fresh cards. */
    public static synchronized void reset() {
        instance = null;
    }

    /** The ID card's 256-byte text block in the resident card layout (UCS-2LE, space padded). */
    public byte[] idText() {
        byte[] text = new byte[256];
        int at = 0;
        String[] keys = {"name", "gender", "nation", "birthday", "address", "number", "authority", "validFrom", "validTo"};
        int[] sizes = {30, 2, 4, 16, 70, 36, 30, 16, 16};
        java.util.Arrays.fill(text, (byte) 0);
        for (int i = 0; i < keys.length; i++) {
            StringBuilder s = new StringBuilder(idCardFields.optString(keys[i]));
            while (s.length() * 2 < sizes[i]) {
                s.append(' ');
            }
            byte[] b = s.toString().getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(b, 0, text, at, Math.min(b.length, sizes[i]));
            at += sizes[i];
        }
        return text;
    }

    public byte[] idPhoto() {
        return ByteUtil.hexToBytes(idCardFields.optString("photo"));
    }

    public byte[] idDn() {
        return ByteUtil.hexToBytes(idCardFields.optString("dn"));
    }
}
