// Stand-in for the terminal SDK's PED key description (com.pos.sdk.security.PedKeyInfo): a plain data holder.
package com.pos.sdk.security;

public class PedKeyInfo {
    public int srcKeyType;
    public int srcKeyIdx;
    public int dstKeyType;
    public int dstKeyIdx;
    public int algFlag;
    public int dstKeyLen;
    public byte[] key;

    public PedKeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int algFlag,
            int dstKeyLen, byte[] key) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.algFlag = algFlag;
        this.dstKeyLen = dstKeyLen;
        this.key = key;
    }

    // The key bytes themselves are left out so that logging this object does not reveal them.
    @Override
    public String toString() {
        return "PedKeyInfo{src=" + srcKeyType + "/" + srcKeyIdx + ", dst=" + dstKeyType + "/" + dstKeyIdx
                + ", alg=" + algFlag + ", len=" + dstKeyLen + "}";
    }
}
