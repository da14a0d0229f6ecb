// Stand-in for the V30 terminal system service ("posservice" and its security chip): a virtual terminal that answers
// the SDK's command APDUs from the data file stubs/data/smartpos/terminal.json (system property smartpos.terminal
// points elsewhere) and pushes card-found and chip-started events to the registered listener; a USB host's CCID
// commands go to the CCID listener.
package com.cylalix.smartpos.service.v30;

import android.os.RemoteException;

import com.cylalix.smartpos.service.ICcidListener;
import com.cylalix.smartpos.service.IPosServiceListener;
import com.renletro.sim.SimData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class VirtualPosService implements IPosService {
    private static final String SW_OK = "9000";
    private static final String SW_NOT_SUPPORTED = "6D00";
    private static final String SW_NO_CARD = "6A82";
    private static final String SW_CHANNEL_CLOSED = "6A81";
    private static final String SW_WRONG_DATA = "6A80";
    private static final String SW_AUTH_FAILED = "6300";

    /** The event frame the security chip sends once it has started (FC A1). */
    private static final byte[] CHIP_STARTED = {(byte) 0xFC, (byte) 0xA1, 0x00, 0x00};
    private static final byte[] DUKPT_MASK = hex("C0C0C0C000000000C0C0C0C000000000");

    private static VirtualPosService instance;

    private final JsonObject data;
    private final Map<String, String> files = new HashMap<>();
    private final Map<String, String> properties = new HashMap<>();
    private final Map<String, byte[]> keys = new HashMap<>();
    private final Map<Integer, String> customData = new HashMap<>();
    private final Map<Integer, byte[]> mifareBlocks = new HashMap<>();
    private final Map<Integer, byte[]> ultralightPages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<String> systemCalls = new ArrayList<>();

    private IPosServiceListener listener;
    private ICcidListener ccidListener;
    private String presentedCard;
    private int openChannels;
    private boolean icPowered;
    private int mifareAuthSector = -1;
    private String merchantTerminal;
    private String batchFlow;
    private byte[] config;
    private int keyGroup;
    private int algorithm;
    private int k21Keys = -1;
    private final Map<Integer, List<byte[]>> emvTables = new HashMap<>();

    public static synchronized VirtualPosService get() {
        if (instance == null) {
            instance = new VirtualPosService(System.getProperty("smartpos.terminal", "stubs/data/smartpos/terminal.json"));
        }
        return instance;
    }

    private VirtualPosService(String path) {
        try (Reader reader = new FileReader(new File(path))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("virtual terminal data " + path, e);
        }
        config = hex(data.get("subAppConfig").getAsString());
        merchantTerminal = data.get("merchantNo").getAsString() + data.get("terminalNo").getAsString();
        batchFlow = data.get("batchFlow").getAsString();
        presentedCard = data.get("present").getAsString();
        JsonObject k = data.getAsJsonObject("keys");
        for (String usage : k.keySet()) {
            keys.put(usage, hex(k.get(usage).getAsString()));
        }
        JsonObject stored = data.getAsJsonObject("files");
        for (String file : stored.keySet()) {
            files.put(file, stored.get(file).getAsString());
        }
        JsonObject props = data.getAsJsonObject("properties");
        for (String key : props.keySet()) {
            properties.put(key, props.get(key).getAsString());
        }
        JsonObject blocks = data.getAsJsonObject("mifare").getAsJsonObject("blocks");
        for (String block : blocks.keySet()) {
            mifareBlocks.put(Integer.parseInt(block), hex(blocks.get(block).getAsString()));
        }
        JsonObject pages = data.getAsJsonObject("ultralight");
        for (String page : pages.keySet()) {
            ultralightPages.put(Integer.parseInt(page), hex(pages.get(page).getAsString()));
        }
    }

    /**
     * Which card the virtual cardholder presents next: "rf", "ic", "mag", "id" (the simulated ID card of
     * com.renletro.sim, held to the RF antenna) or null for none.
     */
    public synchronized void present(String card) {
        presentedCard = card;
    }

    /** Gives the card ("rf", "ic", "psam") another answer (data + card SW) to a command; returns its answer before. */
    public synchronized String answer(String card, String command, String response) {
        JsonObject table = card(card).getAsJsonObject("apdu");
        String before = table.get(command).getAsString();
        table.addProperty(command, response);
        return before;
    }

    /**
     * A USB host sends a CCID command to the terminal: it goes to the app's CCID listener, whose answer goes back
     * (6D00 while no listener is set).
     */
    public byte[] ccid(byte[] apdu) throws RemoteException {
        ICcidListener target;
        synchronized (this) {
            target = ccidListener;
        }
        return target == null ? hex(SW_NOT_SUPPORTED) : target.onCcidReceived(apdu);
    }

    /** System operations the terminal was asked to do (install, reboot, ...), oldest first. */
    public synchronized List<String> getSystemCalls() {
        return new ArrayList<>(systemCalls);
    }

    // ---------------------------------------------------------------- command APDUs

    @Override
    public synchronized byte[] transceive(byte[] cmd) {
        if (cmd == null || cmd.length < 4) {
            return hex(SW_WRONG_DATA);
        }
        int cla = cmd[0] & 0xff, ins = cmd[1] & 0xff, p1 = cmd[2] & 0xff, p2 = cmd[3] & 0xff;
        byte[] body = body(cmd);
        String answer;
        if (cla == 0xF0) {
            answer = subAppCommand(ins, p1, p2, body);
        } else if (cla == 0xFB) {
            answer = readerCommand(ins, p1, p2, body);
        } else if (cla == 0xFE && ins == 0x01) {
            JsonObject info = data.getAsJsonObject("deviceInfo");
            StringBuilder tlv = new StringBuilder();
            for (String tag : info.keySet()) {
                byte[] value = info.get(tag).getAsString().getBytes(StandardCharsets.US_ASCII);
                tlv.append(tag).append(String.format("%02X", value.length)).append(hex(value));
            }
            answer = tlv + SW_OK;
        } else if (cla == 0xFE && ins == 0x84) {
            answer = hex(randomBytes(cmd.length == 5 ? cmd[4] & 0xff : 8)) + SW_OK;
        } else {
            answer = SW_NOT_SUPPORTED;
        }
        return hex(answer);
    }

    private String subAppCommand(int ins, int p1, int p2, byte[] body) {
        if (ins == (config[4] & 0xff)) {
            return magCard();
        } else if (ins == (config[5] & 0xff)) {
            return pinBlock(p1, body);
        } else if (ins == (config[7] & 0xff)) {
            byte[] plain = crypt(keys.get("transport"), Arrays.copyOf(body, 16), false);
            if (!Arrays.equals(Arrays.copyOfRange(body, 16, 20), kcv(plain))) {
                return SW_WRONG_DATA;
            }
            keys.put("0", plain);
            return SW_OK;
        }
        switch (ins) {
            case 0x00:
                if (p2 == 0x01) {
                    return data.get("subApp").getAsString() + SW_OK;
                }
                return hex(body).equalsIgnoreCase(data.get("subApp").getAsString()) ? SW_OK : SW_NO_CARD;
            case 0x8A:
                return hex(config) + SW_OK;
            case 0xB0:
                return hex(merchantTerminal.getBytes(StandardCharsets.US_ASCII)) + SW_OK;
            case 0xF8:
                merchantTerminal = new String(body, StandardCharsets.US_ASCII);
                return SW_OK;
            case 0xA4:
                if (p1 == 0x01) {
                    batchFlow = hex(body);
                    return SW_OK;
                }
                return batchFlow + SW_OK;
            case 0xEC:
                if (p2 == 0x01) {
                    customData.put(p1, new String(body, StandardCharsets.UTF_8));
                    return SW_OK;
                }
                String custom = customData.get(p1);
                return custom == null ? SW_NO_CARD : hex(custom.getBytes(StandardCharsets.UTF_8)) + SW_OK;
            case 0xA5:
                return updateWorkingKey(p1, p2, body);
            case 0xBB:
            case 0xBC:
                return encrypt(p1, p2, body, ins == 0xBC);
            case 0xE1:
                return hex(randomBytes(8)) + SW_OK;
            case 0xE6:
                return passThrough("ic", 0x02, body);
            case 0xE7:
                return passThrough("rf", 0x04, body);
            case 0xE8:
                return passThrough("psam", 0x08 << p2, body);
            case 0xED:
                return updateTransportKey(body);
            case 0x58:
                return selectKeys(p1, body);
            case 0x5E:
                return dukpt(p1, p2, body);
            case 0xAA:
                if (body.length < 3) {
                    return SW_WRONG_DATA;
                }
                k21Keys = 0;
                return SW_OK;
            case 0xAD:
                k21Keys = -1;
                return SW_OK;
            case 0xAB:
                return signNum();
            default:
                return SW_NOT_SUPPORTED;
        }
    }

    private String readerCommand(int ins, int p1, int p2, byte[] body) {
        switch (ins) {
            case 0x5D:
                return channel(p1, p2);
            case 0x22:
                if ((openChannels & 0x02) != 0) {
                    return "ic".equals(presentedCard) ? SW_OK : SW_NO_CARD;
                }
                if ((openChannels & 0x04) != 0) {
                    return "rf".equals(presentedCard) ? card("rf").get("uid").getAsString() + SW_OK : SW_NO_CARD;
                }
                return SW_CHANNEL_CLOSED;
            case 0x28:
                if (!"ic".equals(presentedCard)) {
                    return SW_NO_CARD;
                }
                icPowered = true;
                return card("ic").get("atr").getAsString() + SW_OK;
            case 0x29:
                icPowered = false;
                return SW_OK;
            case 0x36:
                return "rf".equals(presentedCard) ? card("rf").get("atr").getAsString() + SW_OK : SW_NO_CARD;
            case 0x35:
                return SW_OK;
            case 0x65:
                return hex(randomBytes(8)) + SW_OK;
            case 0xC2:
                return hex(crypt(keys.get("2"), pad8(body), true)) + SW_OK;
            case 0xA0:
                JsonObject mifare = data.getAsJsonObject("mifare");
                String expected = mifare.get(p1 == 0 ? "keyA" : "keyB").getAsString();
                mifareAuthSector = hex(body).equalsIgnoreCase(expected) ? p2 : -1;
                return mifareAuthSector >= 0 ? SW_OK : SW_AUTH_FAILED;
            case 0xA1:
            case 0xA4:
                if (mifareAuthSector != p2 || !mifareBlocks.containsKey(p1)) {
                    return SW_AUTH_FAILED;
                }
                byte[] block = mifareBlocks.get(p1);
                return hex(ins == 0xA1 ? block : Arrays.copyOf(block, 4)) + SW_OK;
            case 0xA2:
            case 0xA3:
            case 0xA5:
            case 0xA6:
                if (mifareAuthSector != p2) {
                    return SW_AUTH_FAILED;
                }
                byte[] old = mifareBlocks.containsKey(p1) ? mifareBlocks.get(p1) : new byte[16];
                byte[] updated = old.clone();
                if (ins == 0xA2) {
                    updated = Arrays.copyOf(body, 16);
                } else {
                    long value = ins == 0xA3 ? 0 : toInt(old);
                    long delta = toInt(body);
                    value = ins == 0xA6 ? value - delta : value + delta;
                    System.arraycopy(hex(String.format("%08X", value & 0xffffffffL)), 0, updated, 0, 4);
                }
                mifareBlocks.put(p1, updated);
                return SW_OK;
            case 0xA7:
                StringBuilder pages = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    byte[] page = ultralightPages.get(p2 + i);
                    pages.append(hex(page == null ? new byte[4] : page));
                }
                return pages + SW_OK;
            case 0xA8:
                ultralightPages.put(p2, Arrays.copyOf(body, 4));
                return SW_OK;
            case 0x5E:
                return encryptedTerminalSn(body);
            case 0x9A:
                return rsaEncrypt(body);
            case 0x60:
            case 0x61:
            case 0x62:
            case 0x63:
            case 0x64:
                return emvParams(ins, p1, p2, body);
            case 0x66:
                try {
                    return hex(MessageDigest.getInstance("SHA-1").digest(body)) + SW_OK;
                } catch (Exception e) {
                    return SW_NOT_SUPPORTED;
                }
            case 0x67:
                SM3Digest sm3 = new SM3Digest();
                byte[] hash = new byte[sm3.getDigestSize()];
                sm3.update(body, 0, body.length);
                sm3.doFinal(hash, 0);
                return hex(hash) + SW_OK;
            default:
                return SW_NOT_SUPPORTED;
        }
    }

    /** FB 5D: P1 00 opens, 01 closes the channels in P2 (01 magstripe, 02 IC, 04 contactless, 08/10/20 PSAM). */
    private String channel(int p1, int p2) {
        if (p1 == 0x00) {
            openChannels |= p2;
            push(cardEvent(p2), p2);
        } else {
            openChannels &= ~p2;
            if ((p2 & 0x02) != 0) {
                icPowered = false;
            }
        }
        return SW_OK;
    }

    /**
     * Sends an event frame to the registered listener from another thread, as the service does; the card event of the
     * channels opened (not 0) only while that card is presented and its channel open.
     */
    private void push(final byte[] event, final int opened) {
        final IPosServiceListener target = listener;
        if (event != null && target != null) {
            new Thread(() -> {
                try {
                    Thread.sleep(30);
                    synchronized (VirtualPosService.this) {
                        if (opened != 0 && !Arrays.equals(event, cardEvent(opened & openChannels))) {
                            return;
                        }
                    }
                    target.onEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "virtual-terminal-event").start();
        }
    }

    /** The event frame for a presented card once its channel opens: FC 02 (swipe ok), FC 03 (IC), FC 04 (RF). */
    private byte[] cardEvent(int opened) {
        if ("mag".equals(presentedCard) && (opened & 0x01) != 0) {
            return new byte[]{(byte) 0xFC, 0x02, 0x01, 0x00};
        } else if ("ic".equals(presentedCard) && (opened & 0x02) != 0) {
            return new byte[]{(byte) 0xFC, 0x03, 0x01, 0x00};
        } else if (("rf".equals(presentedCard) || "id".equals(presentedCard)) && (opened & 0x04) != 0) {
            return new byte[]{(byte) 0xFC, 0x04, 0x02, 0x00};
        }
        return null;
    }

    private JsonObject card(String name) {
        return data.getAsJsonObject(name + "Card");
    }

    /** Card APDU answer (data + card SW) from the card's table, then the device's 9000. */
    private String passThrough(String name, int channelMask, byte[] apdu) {
        if ("rf".equals(name) && "id".equals(presentedCard) && (openChannels & channelMask) != 0) {
            return hex(SimData.get().idCard.process(apdu)) + SW_OK;
        }
        if ((openChannels & channelMask) == 0 || !("psam".equals(name) || name.equals(presentedCard))) {
            return SW_NO_CARD;
        }
        JsonObject table = card(name).getAsJsonObject("apdu");
        String command = hex(apdu);
        String best = null;
        for (String key : table.keySet()) {
            if (command.equalsIgnoreCase(key)) {
                best = key;
                break;
            }
            if (command.toUpperCase().startsWith(key.toUpperCase()) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return (best == null ? SW_NOT_SUPPORTED : table.get(best).getAsString()) + SW_OK;
    }

    /**
     * Magnetic stripe: TLVs 01 PAN, 02 track 2 and 03 track 3 encrypted with the TDK, 04 expiry, 05 service code, 08
     * track 1 encrypted with the TDK; a track the card lacks is left out. The data file's subAppConfig ends in the
     * encTrackType 00, under which the SDK keeps an encrypted track's last digit F.
     */
    private String magCard() {
        if (!"mag".equals(presentedCard)) {
            return SW_NO_CARD;
        }
        JsonObject mag = card("mag");
        return tlv("01", mag.get("pan").getAsString())
                + track(mag, "track2", "02")
                + track(mag, "track3", "03")
                + tlv("04", mag.get("expiry").getAsString())
                + tlv("05", mag.get("serviceCode").getAsString())
                + track(mag, "track1", "08")
                + SW_OK;
    }

    /** A track under the TDK: track 1 as its characters, tracks 2 and 3 as BCD digits (an odd one padded with F). */
    private String track(JsonObject mag, String name, String tag) {
        if (!mag.has(name)) {
            return "";
        }
        String track = mag.get(name).getAsString();
        byte[] plain = "08".equals(tag) ? track.getBytes(StandardCharsets.US_ASCII)
                : hex(track.length() % 2 == 0 ? track : track + "F");
        return tlv(tag, hex(crypt(keys.get("2"), pad8(plain), true)));
    }

    private static String tlv(String tag, String value) {
        if (value.length() % 2 != 0) {
            value = value + "F";
        }
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    /**
     * The cardholder types the PIN of the data file on the chip's keypad; the ISO 9564 format 0 block over the PAN is
     * encrypted with the PIN key of the selected group and algorithm. The PAN as the SDK sends it: with P1 0 the data
     * ends in the PAN's ASCII digits (anything else is wrong data), else it is a 16-digit PAN in 8 BCD bytes.
     */
    private String pinBlock(int p1, byte[] body) {
        byte[] key = workKey(3, 0);
        if (key == null) {
            return SW_NO_CARD;
        }
        String pin = data.get("pin").getAsString();
        String pan = "0000000000000" + (p1 != 0 ? hex(body) : new String(body, StandardCharsets.US_ASCII));
        if (p1 == 0 && !pan.substring(pan.length() - 13).matches("[0-9]{13}")) {
            return SW_WRONG_DATA;
        }
        String pinField = String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF";
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = xor(hex(pinField.substring(0, 16)), hex(panField));
        return hex(crypt(key, block, true)) + SW_OK;
    }

    /**
     * F0 A5: P1 key usage (2 TDK, 3 PIK, 4 MAK), P2 length (00 16, 01 8, 02 24 bytes); key under master key + KCV,
     * kept in the selected key group.
     */
    private String updateWorkingKey(int usage, int p2, byte[] body) {
        int length = p2 == 0x01 ? 8 : p2 == 0x02 ? 24 : 16;
        if (body.length < length + 3 || !keys.containsKey("0")) {
            return SW_WRONG_DATA;
        }
        byte[] plain = crypt(keys.get("0"), Arrays.copyOf(body, length), false);
        byte[] check = kcv(plain);
        for (int i = 0; i < 4 && length + i < body.length; i++) {
            if (body[length + i] != check[i] && !(i == 3 && body[length + i] == (byte) 0xFF)) {
                return SW_WRONG_DATA;
            }
        }
        keys.put(keyGroup == 0 ? String.valueOf(usage) : usage + "/" + keyGroup, plain);
        return SW_OK;
    }

    /**
     * F0 BB/BC: P1 key usage (2 TDK, 3 PIK, 4 MAK), P2 key group (0 the group selected with F0 58); ECB, or CBC from
     * the 8-byte IV in front of the data (F0 BC).
     */
    private String encrypt(int usage, int index, byte[] body, boolean cbc) {
        byte[] key = workKey(usage, index);
        if (key == null) {
            return SW_NO_CARD;
        }
        byte[] input = body;
        byte[] chain = new byte[8];
        if (cbc) {
            chain = Arrays.copyOf(body, 8);
            input = Arrays.copyOfRange(body, 8, body.length);
        }
        input = pad8(input);
        byte[] out = new byte[input.length];
        for (int i = 0; i < input.length; i += 8) {
            byte[] block = crypt(key, xor(Arrays.copyOfRange(input, i, i + 8), chain), true);
            System.arraycopy(block, 0, out, i, 8);
            if (cbc) {
                chain = block;
            }
        }
        return hex(out) + SW_OK;
    }

    /**
     * The working key of a usage in key group n (0 the selected group): with the 3DES algorithm the key "usage" (group
     * 0) or "usage/n"; with DUKPT the group's current transaction key in the usage's variant (PIN, MAC or data).
     */
    private byte[] workKey(int usage, int index) {
        int group = index == 0 ? keyGroup : index;
        if (algorithm == 0) {
            return keys.get(group == 0 ? String.valueOf(usage) : usage + "/" + group);
        }
        byte[] ipek = keys.get("ipek/" + group), ksn = keys.get("ksn/" + group);
        if (ipek == null || ksn == null) {
            return null;
        }
        byte[] key = ipek.clone(), reg = Arrays.copyOfRange(ksn, 2, 10);
        int counter = counter(ksn);
        reg[5] &= (byte) 0xE0;
        reg[6] = reg[7] = 0;
        for (int bit = 20; bit >= 0; bit--) {
            if ((counter >> bit & 1) != 0) {
                reg[7 - bit / 8] |= (byte) (1 << bit % 8);
                key = hex(hex(nonReversible(xor(key, DUKPT_MASK), reg)) + hex(nonReversible(key, reg)));
            }
        }
        int at = usage == 3 ? 7 : usage == 4 ? 6 : 5;
        key[at] ^= (byte) 0xFF;
        key[at + 8] ^= (byte) 0xFF;
        return key;
    }

    /** The 21-bit transaction counter at the end of a 10-byte KSN. */
    private static int counter(byte[] ksn) {
        return (ksn[7] & 0x1F) << 16 | (ksn[8] & 0xff) << 8 | ksn[9] & 0xff;
    }

    /** ANSI X9.24 non-reversible key generation: one half of the next key from a double-length key. */
    private static byte[] nonReversible(byte[] key, byte[] reg) {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(crypt(Arrays.copyOf(key, 8), xor(reg, right), true), right);
    }

    /** F0 ED: the new transport key under the current one (8, 16 or 24 bytes), then optionally its KCV. */
    private String updateTransportKey(byte[] body) {
        int length = body.length / 8 * 8;
        if (length == 0 || length > 24) {
            return SW_WRONG_DATA;
        }
        byte[] plain = crypt(keys.get("transport"), Arrays.copyOf(body, length), false);
        byte[] check = Arrays.copyOfRange(body, length, body.length);
        if (!Arrays.equals(check, Arrays.copyOf(kcv(plain), check.length))) {
            return SW_WRONG_DATA;
        }
        keys.put("transport", plain);
        return SW_OK;
    }

    /** F0 58: P1 00 selects the key group in the data (one the terminal holds keys of), 01 the algorithm (0 3DES, 1 DUKPT). */
    private String selectKeys(int p1, byte[] body) {
        if (body.length != 1 || (p1 == 0x01 && body[0] != 0 && body[0] != 1)) {
            return SW_WRONG_DATA;
        }
        int value = body[0] & 0xff;
        if (p1 == 0x01) {
            algorithm = value;
            return SW_OK;
        }
        String suffix = "/" + value;
        if (value != 0 && keys.keySet().stream().noneMatch(name -> name.endsWith(suffix))) {
            return SW_NO_CARD;
        }
        keyGroup = value;
        return SW_OK;
    }

    /**
     * F0 5E (ANSI X9.24 DUKPT): P1 02 loads a BDK, 03 an IPEK (16 bytes) into key group P2. P1 00 works on the
     * selected group: a 10-byte KSN (P2 01/03) is loaded, the IPEK derived from it and the group's BDK when the group
     * holds one; without one the group moves to its next transaction. Answers the group's KSN.
     */
    private String dukpt(int p1, int p2, byte[] body) {
        if (p1 == 0x02 || p1 == 0x03) {
            if (body.length < 16) {
                return SW_WRONG_DATA;
            }
            keys.remove((p1 == 0x02 ? "ipek/" : "bdk/") + p2);
            keys.put((p1 == 0x02 ? "bdk/" : "ipek/") + p2, Arrays.copyOf(body, 16));
            return SW_OK;
        }
        byte[] ksn = body.length == 10 ? body : keys.get("ksn/" + keyGroup);
        byte[] bdk = keys.get("bdk/" + keyGroup);
        if (body.length != 0 && body.length != 10) {
            return SW_WRONG_DATA;
        } else if (ksn == null || bdk == null && !keys.containsKey("ipek/" + keyGroup)) {
            return SW_NO_CARD;
        }
        if (body.length == 10 && bdk != null) {
            byte[] base = Arrays.copyOf(ksn, 8);
            base[7] &= (byte) 0xE0;
            keys.put("ipek/" + keyGroup, hex(hex(crypt(bdk, base, true)) + hex(crypt(xor(bdk, DUKPT_MASK), base, true))));
        } else if (body.length == 0) {
            int counter = counter(ksn) + 1;
            while (Integer.bitCount(counter) > 10) {
                counter += Integer.lowestOneBit(counter);
            }
            ksn[7] = (byte) (ksn[7] & 0xE0 | counter >> 16);
            ksn[8] = (byte) (counter >> 8);
            ksn[9] = (byte) counter;
        }
        keys.put("ksn/" + keyGroup, ksn);
        return hex(ksn) + SW_OK;
    }

    /** FB 5E: the terminal SN and the scatter factor, encrypted under the TDK, answered as hex text. */
    private String encryptedTerminalSn(byte[] body) {
        byte[] key = workKey(2, 0);
        if (key == null || body.length == 0) {
            return SW_NO_CARD;
        }
        return hex(hex(crypt(key, pad8(body), true)).getBytes(StandardCharsets.US_ASCII)) + SW_OK;
    }

    /** FB 9A: alias length, alias, 2-byte data length, data; RSA (PKCS#1) under the alias's stored public key. */
    private String rsaEncrypt(byte[] body) {
        try {
            int n = body[0] & 0xff;
            String pub = files.get(new String(body, 1, n, StandardCharsets.US_ASCII) + ".pub");
            if (pub == null) {
                return SW_NO_CARD;
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(hex(pub))));
            return hex(cipher.doFinal(body, n + 3, (body[n + 1] & 0xff) << 8 | body[n + 2] & 0xff)) + SW_OK;
        } catch (Exception e) {
            return SW_WRONG_DATA;
        }
    }

    /**
     * F0 AB: once the chip holds the screen (F0 AA, until F0 AD) the cardholder types the data file's PIN, one key a
     * poll: keys typed, the key, 8900 (9000 after the last key).
     */
    private String signNum() {
        String pin = data.get("pin").getAsString();
        if (k21Keys < 0) {
            return "6985";
        }
        k21Keys = Math.min(k21Keys + 1, pin.length());
        return String.format("%02X0%c", k21Keys, pin.charAt(k21Keys - 1)) + (k21Keys < pin.length() ? "8900" : SW_OK);
    }

    /**
     * FB 60-64: the chip's EMV tables (terminal, AID, CAPK, CAPK revocation, PAN blacklist). P1 01 adds an entry (TLVs;
     * its first TLV, such as the AID 9F06, is its key and replaces an entry of the same key), 02 deletes the entry of
     * the key in the data, 03 clears the table, 00 reads entry P2 (6A83 past the last).
     */
    private String emvParams(int table, int p1, int p2, byte[] body) {
        List<byte[]> entries = emvTables.computeIfAbsent(table, t -> new ArrayList<>());
        if (p1 == 0x00) {
            return p2 < entries.size() ? hex(entries.get(p2)) + SW_OK : "6A83";
        } else if (p1 == 0x03) {
            entries.clear();
            return SW_OK;
        } else if ((p1 != 0x01 && p1 != 0x02) || body.length < 2) {
            return SW_WRONG_DATA;
        }
        int tag = (body[0] & 0x1F) == 0x1F ? 2 : 1;
        byte[] key = Arrays.copyOf(body, Math.min(body.length, tag + 1 + (body[Math.min(tag, body.length - 1)] & 0xff)));
        boolean found = entries.removeIf(entry -> Arrays.equals(Arrays.copyOf(entry, key.length), key));
        if (p1 == 0x01) {
            entries.add(body);
        }
        return p1 == 0x01 || found ? SW_OK : "6A83";
    }

    // ---------------------------------------------------------------- service calls

    @Override
    public void cancel() {
        record("cancel");
    }

    @Override
    public synchronized boolean writeFile(String path, String content, boolean append) {
        files.put(path, append && files.containsKey(path) ? files.get(path) + content : content);
        return true;
    }

    @Override
    public synchronized String readFile(String path) {
        return files.get(path);
    }

    @Override
    public synchronized boolean deleteFile(String path) {
        return files.remove(path) != null;
    }

    @Override
    public synchronized boolean isFileExist(String path) {
        return files.containsKey(path);
    }

    @Override
    public synchronized String[] querySystemFiles(String param) {
        // File names without their folder, as the SDK matches them (allLog*.zip in the log folder, *.pem).
        List<String> names = new ArrayList<>();
        for (String name : files.keySet()) {
            if (name.contains(param)) {
                names.add(name.substring(name.lastIndexOf('/') + 1));
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public String appInstall(String path) {
        record("install " + path);
        return new File(path).isFile() ? "Success" : "Failure [INSTALL_FAILED_INVALID_URI]";
    }

    @Override
    public String appUninstall(String packageName) {
        record("uninstall " + packageName);
        return "Success";
    }

    @Override
    public void hideNavigation(int[] buttons) {
        record("hideNavigation " + Arrays.toString(buttons));
    }

    @Override
    public synchronized String getProperties(String key, String def) {
        return properties.containsKey(key) ? properties.get(key) : def;
    }

    @Override
    public synchronized boolean setProperties(String key, String value) {
        properties.put(key, value);
        return true;
    }

    @Override
    public String getVersionName() {
        return data.get("versionName").getAsString();
    }

    /** The terminal restarts and its security chip with it, which then announces its start (FC A1). */
    @Override
    public synchronized void reboot() {
        record("reboot");
        push(CHIP_STARTED, 0);
    }

    @Override
    public synchronized void recovery() {
        record("recovery");
        push(CHIP_STARTED, 0);
    }

    @Override
    public boolean setAPN(String name, String apn, String user, String password) {
        record("apn " + name + " " + apn);
        return true;
    }

    @Override
    public synchronized void setCcidListener(ICcidListener listener) {
        ccidListener = listener;
    }

    @Override
    public void setLed(int led, boolean on) {
        record("led " + led + " " + on);
    }

    @Override
    public synchronized void setPosServiceListener(IPosServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean setSystemClock(String datetime) {
        record("clock " + datetime);
        return true;
    }

    @Override
    public boolean switchAppEnable(String packageName, boolean enable) {
        record("appEnable " + packageName + " " + enable);
        return true;
    }

    @Override
    public boolean switchGPS(boolean on) {
        record("gps " + on);
        return true;
    }

    private synchronized void record(String call) {
        systemCalls.add(call);
    }

    // ---------------------------------------------------------------- helpers

    /** The data field of a command APDU: short Lc, or 00 Lh Ll for 256 bytes and more. */
    private static byte[] body(byte[] cmd) {
        if (cmd.length <= 5) {
            return new byte[0];
        }
        int lc = cmd[4] & 0xff;
        int offset = 5;
        if (lc == 0 && cmd.length > 7) {
            lc = ((cmd[5] & 0xff) << 8) | (cmd[6] & 0xff);
            offset = 7;
        }
        return Arrays.copyOfRange(cmd, offset, Math.min(cmd.length, offset + lc));
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static long toInt(byte[] b) {
        long v = 0;
        for (int i = 0; i < 4 && i < b.length; i++) {
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    private static byte[] pad8(byte[] in) {
        return in.length % 8 == 0 ? in : Arrays.copyOf(in, in.length + 8 - in.length % 8);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    private static byte[] kcv(byte[] key) {
        return Arrays.copyOf(crypt(key, new byte[8], true), 4);
    }

    /** ECB with DES for 8-byte keys, triple DES for 16/24-byte keys. */
    private static byte[] crypt(byte[] key, byte[] in, boolean encrypt) {
        try {
            Cipher cipher;
            SecretKeySpec spec;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                spec = new SecretKeySpec(key, "DES");
            } else {
                byte[] k = Arrays.copyOf(key, 24);
                if (key.length == 16) {
                    System.arraycopy(key, 0, k, 16, 8);
                }
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                spec = new SecretKeySpec(k, "DESede");
            }
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec);
            return cipher.doFinal(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
