// Stand-in for the ID-card reader module (OTG, serial): answers the reader's frames (com.renletro.cu.ApduCommand)
// with the ID card, SIM and reader facts of stubs/data/reader/sim-card.json, and takes firmware updates.
package com.renletro.sim;

import com.renletro.crypto.DesCipher;
import com.renletro.cu.ApduCommand;
import com.renletro.cv.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class SimReader {
    private final SimData data = SimData.get();
    private boolean bootMode;
    private byte[] bootChallenge;
    private ByteArrayOutputStream image;
    private byte[] firmware;
    private SimCard slotCard;

    /** The firmware written by the last complete update, or null. */
    public synchronized byte[] getFirmware() {
        return firmware;
    }

    /** Answers one request frame with one reply frame; a frame that does not parse gets none. */
    public synchronized byte[] process(byte[] frame) {
        ApduCommand req;
        try {
            req = new ApduCommand().parse(frame);
        } catch (IOException e) {
            return null;
        }
        byte cmd = req.getCommand();
        byte[] in = req.getData();
        byte[] out;
        switch (cmd & 0xff) {
            case 0x90: // open the ID card
                out = data.idCard == null ? new byte[0] : data.idCard.uid;
                break;
            case 0x93: // ID text and photo: 14 header bytes, text 256, photo 1024
                out = new byte[14 + 256 + 1024];
                System.arraycopy(data.idText(), 0, out, 14, 256);
                byte[] photo = data.idPhoto();
                System.arraycopy(photo, 0, out, 270, Math.min(1024, photo.length));
                break;
            case 0x95: // DN followed by the status word
                out = Arrays.copyOf(data.idDn(), 18);
                out[16] = (byte) 0x90;
                break;
            case 0x2E:
                out = data.reader.optString("name").getBytes(StandardCharsets.US_ASCII);
                break;
            case 0x28:
                out = ByteUtil.hexToBytes(data.reader.optString("serial"));
                break;
            case 0x26:
                out = data.reader.optString("version").getBytes(StandardCharsets.US_ASCII);
                break;
            case 0x91:
                out = ByteUtil.hexToBytes(data.reader.optString("deviceInfo"));
                break;
            case 0xF4: // battery in millivolts, little-endian
                int mv = data.reader.optInt("voltageMv");
                out = new byte[]{(byte) mv, (byte) (mv >> 8)};
                break;
            case 0xF1: // power on the card in slot in[0]: ATR
                slotCard = in.length > 0 && in[0] == 0 ? data.sim : null;
                if (slotCard == null) {
                    return reply(cmd, 1, new byte[0]);
                }
                out = slotCard.getAtr();
                break;
            case 0xF2:
                slotCard = null;
                out = new byte[0];
                break;
            case 0xF3: // slot byte + APDU
                if (slotCard == null || in.length < 5) {
                    return reply(cmd, 1, new byte[0]);
                }
                out = slotCard.process(Arrays.copyOfRange(in, 1, in.length));
                break;
            case 0x43: // module probe: boot loader or application version
                out = (bootMode ? "SR BOOT 1.0" : data.reader.optString("version")).getBytes(StandardCharsets.US_ASCII);
                break;
            case 0x42: // boot challenge
                bootChallenge = new byte[8];
                new SecureRandom().nextBytes(bootChallenge);
                out = bootChallenge.clone();
                break;
            case 0x33: // boot key: the challenge under the boot key, from byte 4
                if (bootChallenge == null) {
                    return reply(cmd, 1, new byte[0]);
                }
                byte[] enc = new DesCipher().encrypt(bootChallenge, new byte[16]);
                bootChallenge = null;
                if (!Arrays.equals(Arrays.copyOfRange(enc, 4, enc.length), in)) {
                    return reply(cmd, 1, new byte[0]);
                }
                bootMode = true;
                out = new byte[0];
                break;
            case 0x22: // clear the firmware memory (0x37 in the older protocol)
            case 0x37:
                if (!bootMode) {
                    return reply(cmd, 1, new byte[0]);
                }
                image = new ByteArrayOutputStream();
                out = new byte[0];
                break;
            case 0x23: // one block: 4-byte little-endian offset + 128 bytes, in order (0x36 older)
            case 0x36:
                int off = (in[0] & 0xff) | (in[1] & 0xff) << 8 | (in[2] & 0xff) << 16 | (in[3] & 0xff) << 24;
                if (image == null || in.length != 132 || off != image.size()) {
                    return reply(cmd, 1, new byte[0]);
                }
                image.write(in, 4, 128);
                out = new byte[0];
                break;
            case 0x35: // verify: a whole image was written (0x24 newer)
            case 0x24:
                if (image == null || image.size() == 0) {
                    return reply(cmd, 1, new byte[0]);
                }
                firmware = image.toByteArray();
                out = new byte[0];
                break;
            case 0x34: // leave boot mode (0x25 newer)
            case 0x25:
                bootMode = false;
                image = null;
                out = new byte[0];
                break;
            default:
                return reply(cmd, 1, new byte[0]);
        }
        return reply(cmd, 0, out);
    }

    private static byte[] reply(byte cmd, int status, byte[] out) {
        return new ApduCommand().setCommand(cmd).setStatus((byte) status).setData(out).getBytes();
    }
}
