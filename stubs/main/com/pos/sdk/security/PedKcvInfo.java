// Stand-in for the terminal SDK's key check value description (com.pos.sdk.security.PedKcvInfo): a plain data holder.
package com.pos.sdk.security;

public class PedKcvInfo {
    /** 0: no check; otherwise the KCV is compared with the key's encryption of a zero block. */
    public int mode;
    public byte[] kcv;

    public PedKcvInfo(int mode, byte[] kcv) {
        this.mode = mode;
        this.kcv = kcv;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        if (kcv != null) {
            for (byte b : kcv) {
                s.append(String.format("%02X", b));
            }
        }
        return "PedKcvInfo{mode=" + mode + ", kcv=" + s + "}";
    }
}
