// Stand-in for the terminal SDK's CA public key record (com.pos.sdk.emvcore.PosEmvCapk): public fields only.
package com.pos.sdk.emvcore;

public class PosEmvCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte HashInd;
    public byte ArithInd;
    public int ModulLen;
    public byte[] Modul = new byte[248];
    public int ExponentLen;
    public byte[] Exponent = new byte[3];
    public byte[] ExpDate = new byte[3];
    public byte[] CheckSum = new byte[20];
}
