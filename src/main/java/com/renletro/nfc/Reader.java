package com.renletro.nfc;

import com.renletro.cu.ApduCommand;
import com.renletro.reader.pos.IPOSCardReader;

import java.util.Arrays;

/**
 * 非接身份证读卡: exchanges with the ID card over the POS/phone RF channel and wraps each reply in the
 * reader frame that goes to the decode server (open 0x90, then the server's A4/A5 requests relayed
 * to the card and answered under the same command).
 */
public class Reader {

    /** 寻卡: GET DATA, the card's UID. */
    private static final byte[] OPEN_ID = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};

    /**
     * 0 after a successful exchange, else the code of the most recent failure.
     */
    private int failCode = 0;

    public byte[] openId(IPOSCardReader reader) {
        return exchange(reader, (byte) 0x90, OPEN_ID);
    }

    public byte[] authId(IPOSCardReader reader, byte[] request) {
        return relay(reader, request);
    }

    public byte[] readInfo(IPOSCardReader reader, byte[] request) {
        return relay(reader, request);
    }

    /** Code of the last failed exchange: -10104 no answer from the card, -10106 a malformed request. */
    public int getFailCode() {
        return failCode;
    }

    /**
     * The request is a reader frame whose data is the APDU for the card. The reply keeps the
     * request's command byte.
     */
    private byte[] relay(IPOSCardReader reader, byte[] request) {
        ApduCommand cmd = new ApduCommand();
        try {
            cmd.parse(request);
        } catch (Exception e) {
            failCode = -10106;
            return null;
        }
        // An empty data part leaves nothing to send to the card, so it counts as a malformed
        // request.
        if (cmd.getData() == null || cmd.getData().length == 0) {
            failCode = -10106;
            return null;
        }
        return exchange(reader, cmd.getCommand(), cmd.getData());
    }

    /**
     * Sends apdu to the card and wraps the reply under command with status 0.
     */
    private byte[] exchange(IPOSCardReader reader, byte command, byte[] apdu) {
        byte[] resp = reader.transceive(apdu);
        // 3 bytes is the smallest reply that keeps a two-byte status word once the appended 0x00
        // is dropped.
        if (resp == null || resp.length < 3) {
            failCode = -10104;
            return null;
        }
        // The RF channels append one 0x00 after the card's reply.
        byte[] data = Arrays.copyOf(resp, resp.length - 1);
        // Cleared only here, so a success after a failure resets the code.
        failCode = 0;
        return new ApduCommand().setCommand(command).setStatus((byte) 0).setData(data).getBytes();
    }
}
