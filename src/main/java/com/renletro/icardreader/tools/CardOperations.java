package com.renletro.icardreader.tools;

import com.renletro.cv.ByteUtil;

/**
 * SIM/USIM 卡操作: standard GSM 11.11 file reads and writes (EF ICCID 2FE2, EF IMSI 6F07, EF MSISDN 6F40,
 * EF SMSP 6F42), the contactless UID (FFCA) and the EMV PAN, over the reader's card channel.
 * Strings return "-1" on failure, writes return 1 on success.
 */
public class CardOperations {

    /**
     * Every read gives this on failure, so it can also appear inside the joined results.
     */
    private static final String FAIL = "-1";
    private final CardReader reader;

    public CardOperations(CardReader reader) {
        this.reader = reader;
    }

    /** ICCID of the inserted card (EF 2FE2 under MF). */
    public String readIccid() {
        // 10 bytes of swapped BCD give up to 20 digits.
        byte[] r = readBinary(10, "3F00", "2FE2");
        return r == null ? FAIL : swappedDigits(r, 0, 10);
    }

    /** IMSI (EF 6F07 under DF GSM); "-1" for a card without IMSI (blank card). */
    public String readImsi() {
        byte[] r = readBinary(9, "3F00", "7F20", "6F07");
        // Byte 0 counts the bytes that follow; a value of 0 or above 8 is not an IMSI.
        if (r == null || (r[0] & 0xFF) < 1 || (r[0] & 0xFF) > 8) {
            return FAIL;
        }
        String digits = swappedDigits(r, 1, r[0] & 0xFF);
        // The first digit is the parity nibble that writeImsi adds, not part of the IMSI.
        return digits.length() < 2 ? FAIL : digits.substring(1);
    }

    /** 手机号码 (first record of EF MSISDN 6F40 under DF TELECOM). */
    public String queryPhoneNumber() {
        byte[] r = readRecord(1, "3F00", "7F10", "6F40");
        // The number takes the last 14 bytes of the record, whatever the length of the alpha
        // identifier before it.
        return r == null || r.length < 14 ? FAIL : address(r, r.length - 14);
    }

    /** 短信中心号码 (service centre address of the first EF SMSP 6F42 record). */
    public String readSmsCenterNumber() {
        byte[] r = readRecord(1, "3F00", "7F10", "6F42");
        // The last 28 bytes hold the parameters; the service centre address starts 13 bytes into
        // them.
        return r == null || r.length < 28 ? FAIL : address(r, r.length - 28 + 13);
    }

    /** 手机卡基本信息: ICCID&amp;IMSI. */
    public String readMobileCardInfo() {
        String iccid = readIccid();
        // Only a missing ICCID fails the whole call; a missing IMSI shows as "-1" after the &.
        return FAIL.equals(iccid) ? FAIL : iccid + "&" + readImsi();
    }

    /** 手机卡所有信息: ICCID&amp;IMSI&amp;MSISDN&amp;SMS centre. */
    public String readMobileCardAllInfo() {
        String info = readMobileCardInfo();
        return FAIL.equals(info) ? FAIL : info + "&" + queryPhoneNumber() + "&" + readSmsCenterNumber();
    }

    /** 银行卡号: PAN (tag 5A, else track 2 tag 57) from the records of the first PPSE application. */
    public String readBankCardNumber() {
        byte[] r = transmit("00A404000E325041592E5359532E444446303100");
        // SELECT by name with Lc 0E. The first tag 4F in the reply, with the status word left out,
        // is the AID used.
        byte[] aid = ok(r) ? findTag(r, 0, r.length - 2, 0x4F) : null;
        if (aid == null || !ok(transmit("00A40400" + hex(new byte[]{(byte) aid.length}) + hex(aid) + "00"))) {
            return FAIL;
        }
        for (int sfi = 1; sfi <= 4; sfi++) {
            for (int rec = 1; rec <= 4; rec++) {
                // P2 carries the SFI in its top five bits and 4, so P1 is the record number. The
                // first failing record ends that SFI.
                r = transmit("00B2" + hex(new byte[]{(byte) rec, (byte) (sfi << 3 | 4)}) + "00");
                if (!ok(r)) {
                    break;
                }
                byte[] pan = findTag(r, 0, r.length - 2, 0x5A);
                if (pan == null) {
                    pan = findTag(r, 0, r.length - 2, 0x57);
                }
                if (pan != null) {
                    String s = hex(pan);
                    // hex is uppercase, so the track 2 separator is 'D' and the odd-length pad is
                    // 'F'. Example: "123456D2512" gives "123456".
                    int end = s.indexOf('D');
                    s = end >= 0 ? s.substring(0, end) : s;
                    return s.endsWith("F") ? s.substring(0, s.length() - 1) : s;
                }
            }
        }
        return FAIL;
    }

    /** 非接卡 UID (FFCA000000), without the status word. */
    public String readM1CardUid() {
        byte[] r = transmit("FFCA000000");
        return ok(r) ? hex(r).substring(0, r.length * 2 - 4) : FAIL;
    }

    /** 写入IMSI into EF 6F07; 1 on success. */
    public int writeImsi(String imsi) {
        if (imsi == null || !imsi.matches("\\d{6,15}")) {
            return 0;
        }
        byte[] data = new byte[9];
        java.util.Arrays.fill(data, (byte) 0xFF);
        // The count includes the parity nibble: 15 digits give 8 bytes, and 14 digits also give 8
        // with an F pad.
        data[0] = (byte) ((imsi.length() + 2) / 2);
        // A first nibble of 9 marks an odd digit count and 1 an even one.
        putSwapped(data, 1, (imsi.length() % 2 == 1 ? "9" : "1") + imsi);
        return select("3F00", "7F20", "6F07") != null && ok(transmit("A0D6000009" + hex(data))) ? 1 : 0;
    }

    /**
     * 写入短信中心号码 into the service-centre field of the first {@code totalNumber} EF SMSP records
     * (at least one); 1 on success.
     */
    public int writeSmsCenterNumber(String number, byte totalNumber) {
        if (number == null) {
            return 0;
        }
        boolean intl = number.startsWith("+");
        String digits = intl ? number.substring(1) : number;
        if (!digits.matches("\\d{1,20}")) {
            return 0;
        }
        // A zero or negative totalNumber still writes record 1.
        for (int rec = 1; rec <= Math.max(1, totalNumber); rec++) {
            byte[] r = readRecord(rec, "3F00", "7F10", "6F42");
            if (r == null || r.length < 28) {
                return 0;
            }
            int off = r.length - 28;
            // A cleared bit 2 marks the service centre address as present.
            r[off] &= ~0x02;
            java.util.Arrays.fill(r, off + 13, off + 25, (byte) 0xFF);
            // BCD bytes plus the TON/NPI byte: "12345" gives 3 + 1 = 4.
            r[off + 13] = (byte) ((digits.length() + 1) / 2 + 1);
            r[off + 14] = (byte) (intl ? 0x91 : 0x81);
            putSwapped(r, off + 15, digits);
            // Writes the whole record back, so the other parameters keep their values.
            if (!ok(transmit("A0DC" + hex(new byte[]{(byte) rec, 4, (byte) r.length}) + hex(r)))) {
                return 0;
            }
        }
        return 1;
    }

    /** 写入APDU命令: sends the given APDU and returns the card's reply (hex). */
    public String writeApdu(String apdu) {
        byte[] r = transmit(apdu);
        // The reply keeps its status word. Text that hexToBytes rejects reaches the reader as
        // null.
        return r == null ? FAIL : hex(r);
    }

    /** 写入APDU命令（贵州）: sends the given APDU and returns the card's reply (hex). */
    public String writeMobileCardGuizhou(String data) {
        return writeApdu(data);
    }

    /** 写入APDU命令（四川）: sends the given APDU and returns the card's reply (hex). */
    public String writeMobileCardSicuan(String data) {
        return writeApdu(data);
    }

    /** 写TC卡: sends the given APDU and returns the card's reply (hex). */
    public String writeTcCard(String data) {
        return writeApdu(data);
    }

    /** Content of EF 2F99 under MF (hex, READ BINARY Le 00: the whole file). */
    public String read2F99() {
        byte[] r = readBinary(0, "3F00", "2F99");
        // The last 4 hex digits, the status word, are cut.
        return r == null ? FAIL : hex(r).substring(0, r.length * 2 - 4);
    }

    /** 写卡(scale card): its file layout is not known here, so it answers "code||message" failure. */
    public String writeScaleCard(String... fields) {
        return FAIL + "||" + FAIL;
    }

    private byte[] transmit(String hexApdu) {
        try {
            // Any exception from the reader becomes null, which every caller treats as failure.
            return reader.transmitCard(ByteUtil.hexToBytes(hexApdu));
        } catch (Exception e) {
            return null;
        }
    }

    /** Selects each file of the path; returns the last reply, or null if one fails. */
    private byte[] select(String... path) {
        byte[] r = null;
        for (String fid : path) {
            r = transmit("A0A4000002" + fid);
            // 9Fxx counts as success, like 90 00 and 91 00. Each file of the path must select.
            if (r == null || r.length < 2 || !(r[r.length - 2] == (byte) 0x9F || ok(r))) {
                return null;
            }
        }
        return r;
    }

    private byte[] readBinary(int len, String... path) {
        if (select(path) == null) {
            return null;
        }
        // len goes out as one byte, so 0 is Le 00. The reply is returned with its status word.
        byte[] r = transmit("A0B00000" + hex(new byte[]{(byte) len}));
        return ok(r) && r.length >= len + 2 ? r : null;
    }

    /** Reads one record: its length from the GET RESPONSE of a 9Fxx select, else the whole record (Le 00). */
    private byte[] readRecord(int rec, String... path) {
        byte[] sel = select(path);
        if (sel == null) {
            return null;
        }
        int len = 0;
        if (sel[sel.length - 2] == (byte) 0x9F) {
            // SW2 of the 9Fxx reply is the length to request; byte 14 of the response is the
            // record length.
            byte[] info = transmit("A0C00000" + hex(new byte[]{sel[sel.length - 1]}));
            if (!ok(info) || info.length < 17) {
                return null;
            }
            len = info[14] & 0xFF;
        }
        // len stays 0 (Le 00) when the select did not answer 9Fxx.
        byte[] r = transmit("A0B2" + hex(new byte[]{(byte) rec, 4, (byte) len}));
        return ok(r) && r.length >= len + 2 ? java.util.Arrays.copyOf(r, r.length - 2) : null;
    }

    private static boolean ok(byte[] r) {
        // Only 90 00 and 91 00 pass; 91 with any other SW2 fails.
        return r != null && r.length >= 2 && (r[r.length - 2] == (byte) 0x90 || r[r.length - 2] == (byte) 0x91) && r[r.length - 1] == 0;
    }

    /** Dialling number at {@code off}: length (TON + BCD bytes), TON/NPI, swapped BCD. */
    private static String address(byte[] r, int off) {
        int len = r[off] & 0xFF;
        // The length counts the TON/NPI byte plus 1 to 10 BCD bytes; an unused record's FF fails
        // here.
        if (len < 2 || len > 11) {
            return FAIL;
        }
        String digits = swappedDigits(r, off + 2, len - 1);
        return ((r[off + 1] & 0xF0) == 0x90 ? "+" : "") + digits;
    }

    /**
     * Low nibble first, stopping at the first F: {0x21, (byte) 0xF3} gives "123".
     */
    private static String swappedDigits(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0x0F, 16)));
        }
        int f = sb.indexOf("F");
        return f >= 0 ? sb.substring(0, f) : sb.toString();
    }

    /**
     * The reverse: "123" gives {0x21, (byte) 0xF3}. Digits are not checked here; callers check
     * them first.
     */
    private static void putSwapped(byte[] b, int off, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            b[off + i / 2] = (byte) (hi << 4 | lo);
        }
    }

    /** Value of the first BER-TLV with {@code tag} (one-byte tags), searching constructed values. */
    private static byte[] findTag(byte[] b, int from, int to, int tag) {
        int i = from;
        while (i + 1 < to) {
            int t = b[i] & 0xFF;
            // 00 and FF bytes between objects are skipped.
            if (t == 0x00 || t == 0xFF) {
                i++;
                continue;
            }
            int tagLen = (t & 0x1F) == 0x1F ? 2 : 1;
            int len = b[i + tagLen] & 0xFF;
            int hdr = tagLen + 1;
            if (len == 0x81) {
                len = b[i + tagLen + 1] & 0xFF;
                hdr++;
            }
            int start = i + hdr;
            // A value running past its parent ends the whole search with null.
            if (start + len > to) {
                return null;
            }
            if (tagLen == 1 && t == tag) {
                return java.util.Arrays.copyOfRange(b, start, start + len);
            }
            // Bit 6 marks a constructed value, which is searched depth first before its next
            // sibling.
            if ((t & 0x20) != 0) {
                byte[] v = findTag(b, start, start + len, tag);
                if (v != null) {
                    return v;
                }
            }
            i = start + len;
        }
        return null;
    }

    private static String hex(byte[] b) {
        return ByteUtil.toHexString(b, 0, 0, b.length);
    }
}
