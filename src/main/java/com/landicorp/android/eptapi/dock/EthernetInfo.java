/*
 * EthernetInfo is the network settings record exchanged with the dock's Ethernet service through
 * CStruct's binary form. It holds an integer mode and seven fixed 40-byte text fields. Setters
 * store string bytes into those fixed arrays with setBytes. Getters turn the arrays back into
 * strings after trimData strips non-printable bytes from both ends.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

import java.util.Arrays;

public class EthernetInfo extends CStruct {
    /**
     * Fixed size of every text field's byte array.
     */
    private static final int LEN = 40;

    int mode;

    byte[] ip = new byte[LEN];

    byte[] netmask = new byte[LEN];

    byte[] gateway = new byte[LEN];

    byte[] dns1 = new byte[LEN];

    byte[] dns2 = new byte[LEN];

    byte[] dns3 = new byte[LEN];

    byte[] innerIp = new byte[LEN];

    private static boolean isVisibleCharacter(byte b) {
        // Printable ASCII, from space (32) through tilde (126).
        return b >= 32 && b <= 126;
    }

    /**
     * Returns null or empty input unchanged and returns an empty array when no byte is printable.
     * Otherwise it keeps the range from the first to the last printable byte, including any
     * non-printable bytes in between. For example, {0,0,'1','9','2',0,0} gives a start of 2, an
     * end of 4 raised to 5, and so copies "192".
     */
    private static byte[] trimData(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        int startIndex = -1, endIndex = -1;
        for (int i = 0; i < data.length; i++) {
            if (isVisibleCharacter(data[i])) {
                startIndex = i;
                break;
            }
        }
        if (startIndex == -1) {
            return new byte[] {};
        }

        for (int i = data.length - 1; i >= 0; i--) {
            if (isVisibleCharacter(data[i])) {
                endIndex = i;
                break;
            }
        }

        // copyOfRange's end is exclusive, so the last printable byte needs the extra step to be
        // kept.
        endIndex++;
        return Arrays.copyOfRange(data, startIndex, endIndex);
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        // Supplies the member names, in this order, to the CStruct base.
        return new String[] {
                "mode",
                "ip",
                "netmask",
                "gateway",
                "dns1",
                "dns2",
                "dns3",
                "innerIp"
        };
    }

    public String getDns1() {
        return BytesUtil.fromBytes(trimData(dns1));
    }

    public String getDns2() {
        return BytesUtil.fromBytes(trimData(dns2));
    }

    public String getDns3() {
        return BytesUtil.fromBytes(trimData(dns3));
    }

    public String getGateway() {
        return BytesUtil.fromBytes(trimData(gateway));
    }

    public String getInnerIp() {
        return BytesUtil.fromBytes(trimData(innerIp));
    }

    public String getIp() {
        return BytesUtil.fromBytes(trimData(ip));
    }

    public int getMode() {
        return mode;
    }

    public String getNetmask() {
        return BytesUtil.fromBytes(trimData(netmask));
    }

    public void setDns1(String value) {
        setBytes(dns1, BytesUtil.toBytes(value));
    }

    public void setDns2(String value) {
        setBytes(dns2, BytesUtil.toBytes(value));
    }

    public void setDns3(String value) {
        setBytes(dns3, BytesUtil.toBytes(value));
    }

    public void setGateway(String value) {
        setBytes(gateway, BytesUtil.toBytes(value));
    }

    public void setInnerIp(String value) {
        setBytes(innerIp, BytesUtil.toBytes(value));
    }

    public void setIp(String value) {
        setBytes(ip, BytesUtil.toBytes(value));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setNetmask(String value) {
        setBytes(netmask, BytesUtil.toBytes(value));
    }
}
