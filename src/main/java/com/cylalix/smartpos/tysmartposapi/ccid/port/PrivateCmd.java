/*
 * Names the two-byte CLS/INS headers of the device's private command set and turns an incoming
 * message header into a numeric event code. Each constant stores its class and instruction bytes,
 * read through getCls and getIns. matchEvent copies the first two and first four bytes of a
 * received buffer and tests them in a fixed order against the event-notice constants, which all
 * use class byte 0xFC. The first match gives the code. Nothing changes after the constants are
 * built, so calls need no order.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.port;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.Arrays;

/**
 * Constants are grouped as commands with class 0xFB, 0xF0 or 0xFE, and notices with class 0xFC. A
 * pair is not unique: CmdGetDevInfo and GetKSN are both 0xFE 0x01, CmdGetSN and
 * CommonSubCmdOpenCloseCardPipe are both 0xFB 0x5D, and CmdGetSignNum and
 * CommonSubCmdDataEncryptionDecryption are both 0xF0 0xAB. So a received pair cannot be mapped
 * back to one constant.
 */
public enum PrivateCmd {
    CmdGetDevInfo((byte) 0xFE, (byte) 0x01), // 获取设备信息
    CmdOpenXfrChannel((byte) 0xF0, (byte) 0xB1), // 打开数据交换通道
    CmdCloseXfrChannel((byte) 0xF0, (byte) 0xB2), // 关闭数据交换通道
    CmdSearchCard((byte) 0xFB, (byte) 0x00), // 开始卡片检测
    CmdStopSearchCard((byte) 0xFB, (byte) 0x01), // 取消卡片检测
    CmdMscOpen((byte) 0xFB, (byte) 0x13), //  打开磁道数据通道
    CmdMscClose((byte) 0xFB, (byte) 0x14), // 关闭磁道数据通道
    CmdMscGetTrackError((byte) 0xFB, (byte) 0x15), // 获取磁道数据错误相关信息
    CmdMscGetTrackDataLenth((byte) 0xFB, (byte) 0x16), // 获取磁道数据长度
    CmdMscGetTrackData((byte) 0xFB, (byte) 0x17), // 获取磁道数据
    CmdIsCardExists((byte) 0xFB, (byte) 0x22), // 检测卡片是否存在
    CmdInitIcReader((byte) 0xFB, (byte) 0x24), // 初始化ic读卡器
    CmdQueryMaxNumber((byte) 0xFB, (byte) 0x25), // 返回读卡器最大支持槽位号
    CmdIcOpen((byte) 0xFB, (byte) 0x26), // 打开指定槽位号
    CmdIcClose((byte) 0xFB, (byte) 0x27), // 关闭指定槽位号
    CmdIcPowerOn((byte) 0xFB, (byte) 0x28), // 指定槽位上电
    CmdIcPowerOff((byte) 0xFB, (byte) 0x29), // 指定槽位断电
    CmdIcSet((byte) 0xFB, (byte) 0x2A), // IC卡携带的信息回写J20
    CmdIcTransmit((byte) 0xFB, (byte) 0x2B), // 交换APDU指令
    CmdExchangeAPDUCmd((byte) 0xFB, (byte) 0x34), // 交换APDU指令
    CmdNfcHalt((byte) 0xFB, (byte) 0x35), // 非接卡去激活
    CmdNfcActive((byte) 0xFB, (byte) 0x36), // 非接卡激活
    CmdNfcOpen((byte) 0xFB, (byte) 0x37), // 非接天线上电
    CmdNfcClose((byte) 0xFB, (byte) 0x38), // 非接天线下电
    CmdNfcSearch((byte) 0xFB, (byte) 0x39), // 非接卡检测
    CmdNfcStopSearch((byte) 0xFB, (byte) 0x3A), // 非接停止卡检测
    CmdNfcAttach((byte) 0xFB, (byte) 0x3B), // 非接检测内容
    CmdNfcDeAttach((byte) 0xFB, (byte) 0x3C), // 非接停止检测内容
    CmdNfcSendCmd((byte) 0xFB, (byte) 0x3d), // 非接发送指令内容
    CmdInitPinPad((byte) 0xFB, (byte) 0x40), // PIN界面初始化
    CmdCalcMac((byte) 0xFB, (byte) 0x48), // 计算MAC
    CmdPinPadGetRandom((byte) 0xFB, (byte) 0x4D), // PIN界面获取伪随机数
    CmdppDispText((byte) 0xFB, (byte) 0x53), // 显示键盘密码提示信息
    CmdSetSupportPinLen((byte) 0xFB, (byte) 0x55), // 设置输入PIN最大、最小值，需要先于PIN界面打开之前设置好
    CmdPinPadOpen((byte) 0xFB, (byte) 0x56), // 打开PIN界面
    CmdPinPadClose((byte) 0xFB, (byte) 0x57), // 关闭PIN界面
    CmdPinPadSelectKey((byte) 0xFB, (byte) 0x58), // 选择主密钥，并选择加密方式
    CmdPinPadEncryptData((byte) 0xFB, (byte) 0x59), // 主密钥加密数据
    CmdPinPadUpdateUserKey((byte) 0xFB, (byte) 0x5A), // 更新用户密钥，单倍长密钥整体加密更新，双倍长密钥分开更新
    CmdPinPadUpdateMasterKey((byte) 0xFB, (byte) 0x5B), // 更新主密钥，单倍长密钥整体加密更新，双倍长密钥分开更新
    CmdPinPadCalcPinBlock((byte) 0xFB, (byte) 0x5C), // 基于PIN的交易流程，加密PIN
    CmdGetSN((byte) 0xFB, (byte) 0x5D), // 获取SN
    CmdPinPadSelectKeyGroup((byte) 0xF0, (byte) 0x58), // 选择密钥组


    CmdEmvTerParamManage((byte) 0xFB, (byte) 0x60), // EMV参数终端相关操作
    CmdEmvAidParamManage((byte) 0xFB, (byte) 0x61), // EMV参数AID相关操作
    CmdEmvCapkParamManage((byte) 0xFB, (byte) 0x62), // EMV参数CAPK相关操作
    CmdEmvCapkBlackManage((byte) 0xFB, (byte) 0x63), // EMV参数黑名单相关操作
    CmdEmvPanBlackManage((byte) 0xFB, (byte) 0x64), // EMV参数账号相关操作
    CmdEmvGetRandom((byte) 0xFB, (byte) 0x65), // 获取随机数
    CmdEmvGetSha1Hash((byte) 0xFB, (byte) 0x66), // 获取Sha1哈希
    CmdEmvGetSm3Hash((byte) 0xFB, (byte) 0x67), // 获取SM3哈希
    CmdEmvGetRsaDecrypt((byte) 0xFB, (byte) 0x68), // 获取RSA解密
    CmdEmvGetSm2VerifySign((byte) 0xFB, (byte) 0x69), // 获取SM2验证

    // HSM
    CmdHSMIsTampered((byte) 0xFB, (byte) 0x90), //! 防拆检测指令
    CmdHSMGenerateRandom((byte) 0xFB, (byte) 0x91), //! 生成随机数指令
    CmdHSMGenerateKeyPair((byte) 0xFB, (byte) 0x92), //! 生成非对称密钥对指令
    CmdHSMInjectPublicKeyCertificate((byte) 0xFB, (byte) 0x93), //! 注入公钥证书指令
    CmdHSMInjectRootCertificate((byte) 0xFB, (byte) 0x94), //! 注入根证书指令
    CmdHSMGetCertificate((byte) 0xFB, (byte) 0x95), //! 获取公钥证书
    CmdHSMDeleteCertificate((byte) 0xFB, (byte) 0x96), //! 删除公钥证书
    CmdHSMQueryCertificates((byte) 0xFB, (byte) 0x97), //! 查询公钥证书
    CmdHSMDeleteKeyPair((byte) 0xFB, (byte) 0x98), //! 删除公钥密钥对
    CmdHSMGenerateCSR((byte) 0xFB, (byte) 0x99), //! 生成证书签发请求
    CmdHSMEncrypt((byte) 0xFB, (byte) 0x9A), //! 加密指令
    CmdHSMDecrypt((byte) 0xFB, (byte) 0x9B), //! 解密指令
    CmdHSMGetFreeSpace((byte) 0xFB, (byte) 0x9C), //! 获取剩余空间指令
    CmdHSMGetAlgorithms((byte) 0xFB, (byte) 0x9D), //! 获取密码芯片支持的算法指令

    // k21
    CmdSwitchScreenControlToK21((byte) 0xF0, (byte) 0xAA), //! 将屏幕控制权切换给K21
    CmdReleaseK21ScreenControl((byte) 0xF0, (byte) 0xAD), //! 释放K21屏幕控制权
    CmdGetSignNum((byte) 0xF0, (byte) 0xAB), //! 获取签名数

    // M1
    CmdVerifyKey((byte) 0xFB, (byte) 0xA0), //! M1卡验证密钥认证
    CmdReadBlock((byte) 0xFB, (byte) 0xA1), //!  M1卡读块操作
    CmdWriteBlock((byte) 0xFB, (byte) 0xA2), //! M1卡写块操作
    CmdWriteValue((byte) 0xFB, (byte) 0xA3), //! M1卡写值操作
    CmdReadValue((byte) 0xFB, (byte) 0xA4), // ! M1卡读值操作
    CmdIncreaseValue((byte) 0xFB, (byte) 0xA5), //! M1卡钱包值增值操作
    CmdDecreaseValue((byte) 0xFB, (byte) 0xA6), //!  M1卡钱包值减值操作
    CmdUltralightRead((byte) 0xFB, (byte) 0xA7), //!  超轻卡读块操作
    CmdUltralightWrite((byte) 0xFB, (byte) 0xA8), //!  超轻卡写块操作

    //event notice
    SearchCardRes((byte) 0xFc, (byte) 0x00), //! 寻卡结果通知
    NFCSearchResult((byte) 0xFc, (byte) 0x04), //! 非接卡寻卡结果通知
    MagSearchResult((byte) 0xFc, (byte) 0x02), // ! 磁条卡寻卡结果通知
    IcSearchResult((byte) 0xFc, (byte) 0x03), // ! IC卡寻卡结果通知
    TamperTrigger((byte) 0xFc, (byte) 0xA0), //! 设备被拆触发
    FirmwareSelfCheck((byte) 0xFc, (byte) 0xB0), //! 设备固件自检
    FirmwareUpdate((byte) 0xFc, (byte) 0xC0), //! 固件升级
    ClearAll((byte) 0xFc, (byte) 0xFF), //! 清除所有相关报文信息

    //private event
    SendEncrytedTrackData((byte) 0xfc, (byte) 5), // ! 发送加密磁道数据
    SecurityChipStartedNotification((byte) 0xfc, (byte) 0xA1), // ! k21启动成功通知
    DebugInfoBackup((byte) 0xfc, (byte) 0xA2), // ! 调试信息备份

    /**
     * Shares instruction 0xC0 with FirmwareUpdate and differs only in class (0xFB vs 0xFC), so the
     * two-byte comparison in matchEvent keeps them apart.
     */
    ReadWriteSn((byte) 0xFB, (byte) 0xC0), //! 读写序列号
    SetRandomNum((byte) 0xFB, (byte) 0xC1), //! 设置随机数

    // K21
    EncrytedTrackData((byte) 0xFB, (byte) 0xC2), // ! 获取K21加密后的磁条卡信息

    /**
     * This entry and the next three share 0xF0 0x00 with ChoiceSubApplication, so the header pair
     * alone cannot tell them apart.
     */
    CommonSubCmdMscData((byte) 0xF0, (byte) 0x0), // ! 磁道数据
    CommonSubCmdGetPinBlock((byte) 0xF0, (byte) 0x0), // ! 获取PINBLOCK
    CommonSubCmdClcMac((byte) 0xF0, (byte) 0x0), // ! 计算MAC
    CommonSubCmdUpdateMasterKey((byte) 0xF0, (byte) 0x0), // ! 更新主密钥
    CommonSubCmdBatchAndFlowNum((byte) 0xF0, (byte) 0xA4), //! 设置批次号和流水号

    //自定义商户
    CommonSubCmdCustomCacheStorage((byte) 0xF0, (byte) 0xEC), //! 自定义CACHE数据管理
    CommonSubCmdDownloadMerAndTerNum((byte) 0xF0, (byte) 0xF8), // ! 下载商户号和终端号
    /**
     * Same 0xF0 0xED pair as CommonSubCmdUpdateTransKey further down.
     */
    CommonSubCmdUpdateTransferKey((byte) 0xF0, (byte) 0xED), // ! 批量更新传输密钥
    CommonSubCmdUpdateWorkingKey((byte) 0xF0, (byte) 0xA5), // ! 批量更新工作密钥
    CommonSubCmdDataEncryptionDecryption((byte) 0xF0, (byte) 0xAB), // ! 数据加解密功能
    CommonSubCmdGetCmdConfigParam((byte) 0xF0, (byte) 0x8A), // ! 获取命令配置参数

    // 加密磁条卡和IC卡
    CommonSubCmdEncrytedTrackAndIcData((byte) 0xFB, (byte) 0xC2), // ! 获取K21加密后的磁条卡和IC卡信息

    // 打开、关闭卡通道
    CommonSubCmdOpenCloseCardPipe((byte) 0xFB, (byte) 0x5D), // ! 打开、关闭卡通道

    //加密数据
    CommonSubCmdEncryptData((byte) 0xF0, (byte) 0xBB), // ! 加密数据
    CommonSubCmdEncryptDataCbc((byte) 0xF0, (byte) 0xBC), // ! 加密数据CBC
    //更新传输密钥
    CommonSubCmdUpdateTransKey((byte) 0xF0, (byte) 0xED), // ! 更新传输密钥

    //更新DUKPT密钥
    CommonSubCmdDukptUpdate((byte) 0xF0, (byte) 0x5E), // ! 更新DUKPT密钥

    //选择子应用
    ChoiceSubApplication((byte) 0xF0, (byte) 0), // 选择子应用

    //emv
    //获取SHA值
    EmvGetSha1Hash((byte) 0xF0, (byte) 0xE2), // 获取Sha1哈希
    //获取RSA解密
    EmvGetRsaDecrypt((byte) 0xF0, (byte) 0xE4), // 获取RSA解密
    //IC卡回环
    EMVIcCardPassThrough((byte) 0xF0, (byte) 0xE6), // EMV 回环IC卡
    //Nfc卡回环
    EMVNfcPassThrough((byte) 0xF0, (byte) 0xE7), // EMV 回环Nfc卡
    //PSAM 回环
    PSAMPassThrough((byte) 0xF0, (byte) 0xE8), // PSAM 回环
    //获取随机数
    GetEmvRandom((byte) 0xF0, (byte) 0xE1), // EMV获取随机数
    //K21
    //获取KSN和加密KSN
    GetKSN((byte) 0xFE, (byte) 0x01), // ! 获取KSN
    GetEncryptedKSN((byte) 0xFB, (byte) 0x5E), // ! 获取加密KSN
    //获取商户号和终端号
    GetMerAndTerNum((byte) 0xF0, (byte) 0xB0), // ! 获取商户号和终端号
    //冷重启
    CmdCardReset((byte) 0xF0, (byte) 0xC2), // ! 冷重启
    //获取随机数
    CmdGetRandom((byte) 0xfe, (byte) 0x84), // ! 获取随机数
    //获取防拆状态
    TamperStatus((byte) 0xf0, (byte) 0x07), // ! 获取防拆状态
    ;


    /**
     * Class byte, the first byte of a frame header; INS is the second. Both are fixed when the
     * constant is built.
     */
    private final byte CLS;
    private final byte INS;

    PrivateCmd(byte cls, byte ins) {
        CLS = cls;
        INS = ins;
    }

    public byte getCls() {
        return CLS;
    }

    public byte getIns() {
        return INS;
    }

    /**
     * Arrays.copyOfRange pads with zero bytes when data is shorter than 2, so a short buffer gives
     * zeros instead of an exception. A null buffer throws NullPointerException.
     */
    private static byte[] getClsInsFromData(byte[] data) {
        return Arrays.copyOfRange(data, 0, 2);
    }

    /**
     * Same padding rule for four bytes (CLS, INS, P1, P2). A two-byte buffer {0xFC, 0x02} becomes
     * {0xFC, 0x02, 0x00, 0x00}, which matches the exact magnetic-card pattern.
     */
    private static byte[] getClsInsP1P2FromData(byte[] data) {
        return Arrays.copyOfRange(data, 0, 4);
    }

    /**
     * 根据报文头匹配事件类型，返回事件编号，未匹配时返回0
     */
    public static int matchEvent(byte[] data) {
        // The hex dump covers the whole buffer and runs before any matching, so every call logs
        // its input.
        TYLog.i("PrivateCmd", "matchEvent input data:" + GPMethods.bytesToHexString(data));
        byte p1p2[] = getClsInsP1P2FromData(data);
        byte clsins[] = getClsInsFromData(data);
        byte p1 = p1p2[2];

        // Four-byte patterns require P1 and P2 to be zero; two-byte patterns ignore them. Each
        // pattern is rebuilt from the constants on every call.
        byte[] MagMatch = {MagSearchResult.getCls(), MagSearchResult.getIns(), 0x00, 0x00};
        byte[] MagMatchIns = {MagSearchResult.getCls(), MagSearchResult.getIns()};
        byte[] IcMatch = {IcSearchResult.getCls(), IcSearchResult.getIns()};
        byte[] NFCMatch = {NFCSearchResult.getCls(), NFCSearchResult.getIns()};
        byte[] TTMatch = {TamperTrigger.getCls(), TamperTrigger.getIns()};
        byte[] FSC = {FirmwareSelfCheck.getCls(), FirmwareSelfCheck.getIns()};
        byte[] FU = {FirmwareUpdate.getCls(), FirmwareUpdate.getIns()};
        byte[] ClearAll = {PrivateCmd.ClearAll.getCls(), PrivateCmd.ClearAll.getIns()};
        byte[] SendEncrytedTrackData = {PrivateCmd.SendEncrytedTrackData.getCls(), PrivateCmd.SendEncrytedTrackData.getIns()};
        byte[] secureChipStart = {PrivateCmd.SecurityChipStartedNotification.getCls(),
                PrivateCmd.SecurityChipStartedNotification.getIns(), 0x00, 0x00};
        byte[] debugInfoBackup = {PrivateCmd.DebugInfoBackup.getCls(),
                PrivateCmd.DebugInfoBackup.getIns(), 0x00, 0x00};

        // Order matters where patterns overlap. The exact magnetic pattern and the header-only one
        // both return 2. 0xFC 0xA1 and 0xFC 0xA2 with non-zero P1/P2 match no later branch and
        // return 0. Example: {0xFC, 0xA2, 0x00, 0x00} returns 21, but {0xFC, 0xA2, 0x01, 0x00}
        // returns 0.
        if (Arrays.equals(p1p2, MagMatch)) {
            return 2;
        } else if (Arrays.equals(clsins, SendEncrytedTrackData)) {
            return 2;
        } else if (Arrays.equals(p1p2, secureChipStart)) {
            return 11;
        } else if (Arrays.equals(p1p2, debugInfoBackup)) {
            return 21;
        } else if (Arrays.equals(clsins, MagMatchIns)) {
            // Catches magnetic results whose P1 or P2 is non-zero; for example, {0xFC, 0x02, 0x01,
            // 0x00} still gives code 2.
            return 2;
        } else if (Arrays.equals(clsins, NFCMatch)) {
            return 5;
        } else if (Arrays.equals(clsins, IcMatch)) {
            return 3;
        } else if (Arrays.equals(clsins, TTMatch)) {
            // The tamper notice shares instruction 0xA0 with CmdVerifyKey, but only class 0xFC
            // reaches this code; 0xFB 0xA0 returns 0.
            return 1;
        } else if (Arrays.equals(clsins, FSC)) {
            return 6;
        } else if (Arrays.equals(clsins, FU)) {
            return 7;
        } else if (Arrays.equals(clsins, ClearAll)) {
            return 8;
        } else {
            // Reached for any header not listed above, including SearchCardRes, command pairs with
            // class 0xFB, 0xF0 or 0xFE, and buffers shorter than two bytes, which are zero-padded
            // to 0x00 0x00.
            return 0;
        }
    }
}
