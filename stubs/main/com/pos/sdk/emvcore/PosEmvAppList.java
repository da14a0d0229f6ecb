// Stand-in for the terminal SDK's EMV application parameter record (com.pos.sdk.emvcore.PosEmvAppList): public fields only.
package com.pos.sdk.emvcore;

public class PosEmvAppList {
    public byte[] AID = new byte[16];
    public byte AidLen;
    public byte SelFlag;
    public byte[] Version = new byte[2];
    public int FloorLimit;
    public int Threshold;
    public byte MaxTargetPer;
    public byte TargetPer;
    public byte[] TACDefault = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDenial = new byte[5];
    public byte[] dDOL = new byte[256];
    public byte OnlinePinSpt;
    public byte IfContactlessTransMoneyLimitExist;
    public int ContactlessTransMoneyLimit;
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public int ContactlessOfflineTransMoneyLimit;
    public byte IfTermDoCvmMoneyLimitExist;
    public int TermDoCvmMoneyLimit;
    public byte ucECTSIFlg;
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public int ulECTTLVal;
    public byte RandTransSel;
    public byte VelocityCheck;
    public byte FloorLimitCheck;
    public int TermLeastTransLimit;
}
