// Stand-in for the native (JNI) EMV kernel: a small Java kernel that runs application selection, GPO, read records
// and GENERATE AC over the card through EmvTerminalInter, and keeps the card's and terminal's data for emvGetTlv.
// It selects the first application of the card's directory that the terminal's AID list (EmvTerminalInter) holds.
package com.cylalix.smartpos.emv.inter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmvInterface {
    private static final int STATUS_APPROVED = 0x10;
    private static final int STATUS_DECLINED = 0x20;
    private static final int STATUS_ONLINE = 0x30;
    private static final int STATUS_END_APPLICATION = 0x40;
    /** Level 2 error indication (EMV contactless Book A): no application both card and terminal support. */
    private static final int L2_EMPTY_CANDIDATE_LIST = 0x0A;

    private static EmvInterface instance;

    private EmvTerminalInter terminal;
    private final Map<Integer, byte[]> tlv = new HashMap<>();
    private final List<byte[]> cardApps = new ArrayList<>();
    private final byte[] result = new byte[10];
    private boolean contactless;

    public static synchronized EmvInterface getInstance() {
        if (instance == null) {
            instance = new EmvInterface();
        }
        return instance;
    }

    public void emvImplenmentsInit(EmvTerminalInter terminal) {
        this.terminal = terminal;
    }

    public void emvKernelInit() {
        tlv.clear();
        Arrays.fill(result, (byte) 0);
    }

    public int emvApplicationInit() {
        return 0;
    }

    /** Start packet: flow, card mode, flags, 9C, 5F36, merchant name, trace, 9F02, 9F03, 5F2A, 9A, 9F21, 9F16, 9F1C, ext TLVs. */
    private void loadStartPacket(byte[] packet) {
        contactless = packet[1] == 0x01;
        tlv.put(0x9C, new byte[]{packet[8]});
        tlv.put(0x5F36, new byte[]{packet[9]});
        tlv.put(0x9F41, Arrays.copyOfRange(packet, 51, 54));
        tlv.put(0x9F02, Arrays.copyOfRange(packet, 54, 60));
        tlv.put(0x9F03, Arrays.copyOfRange(packet, 60, 66));
        tlv.put(0x5F2A, Arrays.copyOfRange(packet, 66, 68));
        // The stand-in terminal is in the country of its transaction currency.
        tlv.put(0x9F1A, Arrays.copyOfRange(packet, 66, 68));
        tlv.put(0x9A, Arrays.copyOfRange(packet, 68, 71));
        tlv.put(0x9F21, Arrays.copyOfRange(packet, 71, 74));
        tlv.put(0x9F16, Arrays.copyOfRange(packet, 74, 89));
        tlv.put(0x9F1C, Arrays.copyOfRange(packet, 89, 97));
        tlv.put(0x95, new byte[5]);
        tlv.put(0x9F33, new byte[]{(byte) 0xE0, (byte) 0xE1, (byte) 0xC8});
        tlv.put(0x9F35, new byte[]{0x22});
        tlv.put(0x9F66, new byte[]{0x26, 0x00, 0x00, (byte) 0x80});
        byte[] random = terminal.emvGetRandom();
        tlv.put(0x9F37, Arrays.copyOf(random == null ? new byte[4] : random, 4));
        int extLen = packet.length > 97 ? packet[97] & 0xff : 0;
        if (extLen > 0) {
            parse(Arrays.copyOfRange(packet, 98, 98 + extLen), tlv);
        }
    }

    public int emvApplicationSelection(byte[] packet) {
        loadStartPacket(packet);
        return select();
    }

    public int emvProcess(byte[] packet) {
        loadStartPacket(packet);
        int selected = select();
        if (selected != 0) {
            return selected;
        }
        byte[] gpo = send(command(0x80, 0xA8, 0, 0, concat(new byte[]{(byte) 0x83, (byte) dol(0x9F38).length}, dol(0x9F38))), 2);
        if (gpo == null) {
            return 0;
        }
        byte[] afl = tlv.get(0x94);
        for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xff) >> 3;
            for (int rec = afl[i + 1] & 0xff; rec <= (afl[i + 2] & 0xff); rec++) {
                if (send(command(0x00, 0xB2, rec, (sfi << 3) | 4, null), 3) == null) {
                    return 0;
                }
            }
        }
        if (!tlv.containsKey(0x9F26)) {
            // ARQC: the stand-in always asks to go online.
            if (send(command(0x80, 0xAE, 0x80, 0, dol(0x8C)), 4) == null) {
                return 0;
            }
        }
        byte[] cid = tlv.get(0x9F27);
        int status = cid == null || (cid[0] & 0xC0) == 0x80 ? STATUS_ONLINE
                : (cid[0] & 0xC0) == 0x40 ? STATUS_APPROVED : STATUS_DECLINED;
        result[1] = (byte) status;
        return 0;
    }

    /**
     * SELECT the payment directory (contact 1PAY, contactless 2PAY), then the first application it lists whose AID
     * starts with an AID (9F06) of the terminal's list. 0 when selected, -1 when the card fails a command; with no
     * such application the transaction ends (status 0x40, L2 error EMPTY CANDIDATE LIST) and -1 is returned too.
     */
    private int select() {
        result[0] = (byte) (contactless ? 2 : 0);
        result[9] = (byte) (contactless ? 1 : 0);
        cardApps.clear();
        byte[] name = (contactless ? "2PAY.SYS.DDF01" : "1PAY.SYS.DDF01").getBytes(StandardCharsets.US_ASCII);
        if (send(command(0x00, 0xA4, 0x04, 0x00, name), 1) == null) {
            return -1;
        }
        byte[] sfi = tlv.get(0x88);
        if (cardApps.isEmpty() && sfi != null
                && send(command(0x00, 0xB2, 1, (sfi[0] << 3) | 4, null), 1) == null) {
            return -1;
        }
        List<byte[]> terminalAids = new ArrayList<>();
        for (byte[] entry : terminal.emvGetAids(contactless)) {
            Map<Integer, byte[]> param = new HashMap<>();
            parse(entry, param);
            if (param.containsKey(0x9F06)) {
                terminalAids.add(param.get(0x9F06));
            }
        }
        for (byte[] app : cardApps) {
            for (byte[] aid : terminalAids) {
                if (app.length >= aid.length && Arrays.equals(Arrays.copyOf(app, aid.length), aid)) {
                    tlv.put(0x4F, app);
                    return send(command(0x00, 0xA4, 0x04, 0x00, app), 1) == null ? -1 : 0;
                }
            }
        }
        result[1] = (byte) STATUS_END_APPLICATION;
        result[5] = (byte) L2_EMPTY_CANDIDATE_LIST;
        return -1;
    }

    private static byte[] command(int cla, int ins, int p1, int p2, byte[] data) {
        int lc = data == null ? 0 : data.length;
        byte[] apdu = new byte[lc == 0 ? 5 : 6 + lc];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        if (lc > 0) {
            apdu[4] = (byte) lc;
            System.arraycopy(data, 0, apdu, 5, lc);
        }
        return apdu;
    }

    /** Sends one APDU; on 9000 keeps the answer's data elements and returns it, otherwise records the failure. */
    private byte[] send(byte[] apdu, int step) {
        byte[] resp = contactless ? terminal.emvNfcPassThrough(apdu) : terminal.emvIcCardPassThrough(apdu);
        result[3] = (byte) step;
        if (resp == null || resp.length < 2) {
            result[1] = (byte) STATUS_DECLINED;
            result[5] = 0x03;
            return null;
        }
        result[7] = resp[resp.length - 2];
        result[8] = resp[resp.length - 1];
        if (resp[resp.length - 2] != (byte) 0x90 || resp[resp.length - 1] != 0x00) {
            result[1] = (byte) STATUS_DECLINED;
            result[5] = 0x03;
            return null;
        }
        byte[] body = Arrays.copyOf(resp, resp.length - 2);
        if (body.length > 0 && body[0] == (byte) 0x80) {
            // Format 1 answer: GPO gives AIP + AFL, GENERATE AC gives CID, ATC, AC, IAD.
            byte[] v = Arrays.copyOfRange(body, 2, body.length);
            if (step == 2) {
                tlv.put(0x82, Arrays.copyOf(v, 2));
                tlv.put(0x94, Arrays.copyOfRange(v, 2, v.length));
            } else {
                tlv.put(0x9F27, Arrays.copyOf(v, 1));
                tlv.put(0x9F36, Arrays.copyOfRange(v, 1, 3));
                tlv.put(0x9F26, Arrays.copyOfRange(v, 3, 11));
                tlv.put(0x9F10, Arrays.copyOfRange(v, 11, v.length));
            }
        } else {
            parse(body, tlv);
        }
        return body;
    }

    /** BER-TLV walk; constructed elements are opened, primitive ones kept (the card's application AIDs, 4F, listed). */
    private void parse(byte[] b, Map<Integer, byte[]> into) {
        int i = 0;
        while (i < b.length) {
            if (b[i] == 0x00 || b[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int tagStart = i;
            boolean constructed = (b[i] & 0x20) != 0;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            int tag = 0;
            for (int j = tagStart; j < i; j++) {
                tag = (tag << 8) | (b[j] & 0xff);
            }
            if (i >= b.length) {
                return;
            }
            int len = b[i++] & 0xff;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int j = 0; j < n; j++) {
                    len = (len << 8) | (b[i++] & 0xff);
                }
            }
            byte[] value = Arrays.copyOfRange(b, i, Math.min(b.length, i + len));
            if (constructed) {
                parse(value, into);
            } else if (tag == 0x4F) {
                cardApps.add(value);
            } else {
                into.put(tag, value);
            }
            i += len;
        }
    }

    /** Builds the data a card's data object list (PDOL 9F38, CDOL1 8C) asks for, from the kernel's data. */
    private byte[] dol(int dolTag) {
        byte[] list = tlv.get(dolTag);
        if (list == null) {
            return new byte[0];
        }
        byte[] out = new byte[0];
        int i = 0;
        while (i < list.length) {
            int tag = list[i] & 0xff;
            if ((list[i++] & 0x1F) == 0x1F) {
                tag = (tag << 8) | (list[i++] & 0xff);
            }
            int len = list[i++] & 0xff;
            byte[] value = tlv.get(tag);
            byte[] field = new byte[len];
            if (value != null) {
                // Numeric fields are right-aligned, others left-aligned.
                if (value.length >= len) {
                    System.arraycopy(value, value.length - len, field, 0, len);
                } else {
                    System.arraycopy(value, 0, field, len - value.length, value.length);
                }
            }
            out = concat(out, field);
        }
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public byte[] emvGetKernelProcessResult() {
        return result.clone();
    }

    public byte[] emvGetTlv(int tag) {
        return tlv.get(tag);
    }

    public int emvSetTlv(int tag, byte[] value) {
        tlv.put(tag, value);
        return 0;
    }

    /** Issuer data (8A, 91, 71, 72) is kept. */
    public int emvIssuerAuthentication(byte[] data) {
        parse(data, tlv);
        return 0;
    }

    /** After the online answer: the authorisation response code (8A) "00" approves, any other declines. */
    public int emvAfterOnlineProcess(byte[] data) {
        parse(data, tlv);
        byte[] arc = tlv.get(0x8A);
        result[1] = (byte) (arc != null && "00".equals(new String(arc, StandardCharsets.US_ASCII))
                ? STATUS_APPROVED : STATUS_DECLINED);
        return 0;
    }

    public int emvGetEcBalance(int mode) {
        return 0;
    }

    public int emvGetCardLog(int type) {
        return 0;
    }

    public int emvCardholderVerification() {
        return 0;
    }

    public int emvCompletion() {
        return 0;
    }

    public int emvOfflineDataAuthentication() {
        return 0;
    }

    public int emvProcessingRestrictions() {
        return 0;
    }

    public int emvReadApplicationData() {
        return 0;
    }

    public int emvScriptProcessing1() {
        return 0;
    }

    public int emvScriptProcessing2() {
        return 0;
    }

    public int emvTerminaAacionAnalysis() {
        return 0;
    }

    public int emvTerminalRiskManagement() {
        return 0;
    }

    public void jniEmvLogSwitch(int on) {
    }
}
