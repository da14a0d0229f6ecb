/*
 * Wraps pin pad key management, PIN block, MAC, DUKPT, RSA and signature-pad operations in one
 * shared instance built from a DeviceApi and a TerminalApi. Commands for the secure chip go
 * straight to DeviceApi, sometimes after being packed into a hex payload. Certificates and
 * generated RSA key pairs are stored as system files through TerminalApi, using names built from a
 * caller-supplied base plus a suffix (.crt, .pub, .priv). A key pair must be written by
 * generateKeyPair under a base name before decrypt can use that same name as its alias, because
 * decrypt reads the .pub and .priv files back.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.util.Log;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PinPadHelper {
    private final String TAG = getClass().getSimpleName();
    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;
    private static PinPadHelper mPinPadHelper;

    private PinPadHelper(DeviceApi mDeviceApi, TerminalApi mTerminalApi) {
        this.mDeviceApi = mDeviceApi;
        this.mTerminalApi = mTerminalApi;
    }

    /**
     * Double-checked locking creates the instance only once. The DeviceApi and TerminalApi given
     * on the first call are kept for the life of the process, and the arguments of any later call
     * are ignored.
     */
    public static PinPadHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi) {
        if (mPinPadHelper == null) {
            synchronized (PinPadHelper.class) {
                if (mPinPadHelper == null)
                    mPinPadHelper = new PinPadHelper(deviceApi, terminalApi);
            }
        }
        return mPinPadHelper;
    }

    //-----------------主密钥和工作密钥相关------------------//

    /**
     * 设置PIN BLOCK 格式
     * @param byPinBlockFmt  PIN BLOCK 格式
     */
    public int setPinBlockFormat(int byPinBlockFmt){
        return mDeviceApi.setPinBlockFormat(byPinBlockFmt);
    }

    //-----------------DUKPT密钥相关------------------//
    /**
     * DUKPT的灌装BDK
     *
     * @param mKeyIndex
     *            密钥索引值
     * @param mBdkHex
     *            16byte 、32byte BDK
     */
    public CommandResponseData dukptUpdateBDK(int mKeyIndex, String mBdkHex) {
        return mDeviceApi.dukptUpdateBDK(mKeyIndex, mBdkHex);
    }

    /**
     * 更新DUKPT密钥管理中的IPEK密钥
     *
     * @param key_index
     *            密钥索引（0--19）
     * @param mIpekInjected
     *            16byte 、32byte IPEK密钥
     */
    public CommandResponseData dukptUpdateIPEK(int key_index, String mIpekInjected) {
        return mDeviceApi.dukptUpdateIPEK(key_index, mIpekInjected);
    }

    /**
     * 加载DUKPT密钥管理中的KSN计数器
     *
     * @param key_index
     *            密钥索引（0--19）
     * @param mKsnInject
     *            10byte KSN计数器
     */
    public CommandResponseData dukptUpdateKSN(int key_index, String... mKsnInject) {
        return mDeviceApi.dukptUpdateKSN(key_index, mKsnInject);
    }

    //-------------------获取PINBLOCK相关--------------------//
    public CommandResponseData getEncPinblock(String cardNO, int byPINLen, byte byKeyAlgorithm, String PINBlockFmt, String byWaittime) {
        // A null format selects the device overload that takes no format argument, so the chip
        // falls back to whatever format it already has, for example one set earlier through
        // setPinBlockFormat.
        if (PINBlockFmt == null) {
            return mDeviceApi.getEncPinblock(cardNO, byPINLen, byKeyAlgorithm, byWaittime);
        } else {
            return mDeviceApi.getEncPinblock(cardNO, byPINLen, byKeyAlgorithm, PINBlockFmt, byWaittime);
        }
    }

    //-----------------获取MAC相关--------------------------------//
    public CommandResponseData calculateMac(String mBaseDerivedKey, int mKeyAlgorithm, String macStr) {
        // With no MAC data, the two-argument device call is used; otherwise the data string is
        // sent along with the key and algorithm.
        if (macStr == null) {
            return mDeviceApi.calcMac(mBaseDerivedKey, mKeyAlgorithm);
        } else {
            return mDeviceApi.calcMac(mBaseDerivedKey, mKeyAlgorithm, macStr);
        }
    }

    //-----------------支持多个公钥证书校验的RSA加解密相关------------//

    public boolean deleteCertificate(int mRsaIndex, String pCertFile) {
        // Only the base name plus ".crt" is used to build the file name; the index argument does
        // not affect which file is deleted.
        String sCert = pCertFile + ".crt";
        return mTerminalApi.deleteSystemFile(sCert);
    }

    /**
     * The result is true whenever neither delete throws, whatever booleans deleteSystemFile
     * returns, so a missing .pub or .priv file still counts as success.
     */
    public boolean deleteKeyPair(String pCertFile) {
        try {
            String keyF = pCertFile + ".pub";
            String sec_keyF = pCertFile + ".priv";
            mTerminalApi.deleteSystemFile(keyF);
            mTerminalApi.deleteSystemFile(sec_keyF);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void generateKeyPair(String pCertFile, int keyAlgorithm, int keySize) {
        // Both checks only log, and generation continues with the given size. A keySize of 1024,
        // for example, logs a warning and still produces a 1024-bit RSA pair.
        if (keySize != 2048) {
            TYLog.w(TAG, "Unsupport keySize=" + keySize);
        }
        if (keyAlgorithm != 1) {
            TYLog.e(TAG, "Unsupport algorithm=" + keyAlgorithm);
        }
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(keySize);
            // Any exception from the generator or from saving is caught and printed, so callers
            // get no signal that the files were not written.
            saveKeyPair(pCertFile, kpg.generateKeyPair());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getCertificate(int mKeyAlgorithm, String pCertFile, int mCertIndex) {
        // The .crt file is read as text and converted back to bytes with the platform default
        // charset, mirroring how the inject methods turn bytes into a String.
        pCertFile = pCertFile + ".crt";
        return mTerminalApi.loadSystemFile(pCertFile).getBytes();
    }

    public byte[] generateCSR(String key, X500Principal x500Principal) {
        return new byte[0];
    }

    public boolean injectPublicKeyCertificate(String pCertFile,String certAlias,byte[] pbCert, int mCertLen) {
        pCertFile = pCertFile + ".crt";
        // The certificate bytes are decoded with the default charset before saving, so this suits
        // text (PEM) certificates; raw binary data may not survive the String round trip.
        String cert = new String(pbCert);
        return mTerminalApi.saveSystemFile(pCertFile, cert);
    }

    public boolean injectPrivateKey(byte[] pbKey, int mKeyLen) {
        String privateKey = new String(pbKey);
        // The private key always goes to the same fixed file name, so each call replaces the
        // previous injected key.
        String sec_keyF = "client2048.pem";
        return mTerminalApi.saveSystemFile(sec_keyF, privateKey);
    }

    public boolean injectRootCertificate(int mCertType, String alias, byte[] pbCert, int mCertLen) {
        String cert = alias + ".crt";
        String certificate = new String(pbCert);
        return mTerminalApi.saveSystemFile(cert, certificate);
    }

    public String[] queryCertificates(int mCertType) {
        // The certificate type argument is not used; the listing is always queried with "pem".
        return mTerminalApi.querySystemFile("pem");
    }

    public byte[] decrypt(int index, String alias, byte[] encryptedData) {
        Cipher cipher = null;
        byte[] result = null;
        // The pair comes from the .pub/.priv files written by saveKeyPair under this alias. If
        // they are missing or cannot be parsed, loadKeyPair returns null and this method returns
        // null without trying to decrypt.
        KeyPair keyPair = loadKeyPair(alias);
        if (null == keyPair) {
            return result;
        }
        try {
            // PKCS#1 v1.5 padding with the stored private key is used. Failures such as wrong
            // padding or input longer than the modulus are caught and turned into a null result.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());

            result = cipher.doFinal(encryptedData);
            TYLog.d(TAG, "decrypt: " + result.length + " bytes");
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public byte[] encrypt(int index, String alias, byte[] data) {
        // The payload holds the alias length, the alias text as hex, the data length and the data
        // as hex, in that order. For example, a 5-character alias and 16 bytes of data give "05",
        // then the 10 hex digits of the alias, then "0010", then 32 hex digits of data, before
        // str2bytes turns the whole string into the command bytes.
        int pinLen = alias.length();
        String strLen = GPMethods.Int2HexStr(pinLen, 2);
        String pinBlockLen = GPMethods.Int2HexStr(data.length, 4);
        String temp = strLen + GPMethods.str2HexStr(alias) + pinBlockLen + GPMethods.bytesToHexString(data);
        byte[] codes = GPMethods.str2bytes(temp);
        return mDeviceApi.encrypt(index, codes);
    }

    private void saveKeyPair(String pCertFile, KeyPair pair) {
        PrivateKey priv = pair.getPrivate();
        PublicKey pub = pair.getPublic();
        // The public key is stored in X.509 SubjectPublicKeyInfo form and the private key in
        // PKCS#8 form, both as hex text. loadKeyPair reverses exactly this with str2bytes and the
        // matching key specs.
        X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(pub.getEncoded());
        String keyF = pCertFile + ".pub";
        String pubValue = GPMethods.bytesToHexString(pubSpec.getEncoded());
        mTerminalApi.saveSystemFile(keyF, pubValue);
        PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(priv.getEncoded());
        String sec_keyF = pCertFile + ".priv";
        String privValue = GPMethods.bytesToHexString(privSpec.getEncoded());
        mTerminalApi.saveSystemFile(sec_keyF, privValue);
    }

    /**
     * Any failure, such as a missing file, bad hex or a wrong key encoding, is swallowed, and null
     * is returned instead of a partial pair.
     */
    private KeyPair loadKeyPair(String alias) {
        KeyPair keys = null;
        try {
            String keyF = alias + ".pub";
            String key = mTerminalApi.loadSystemFile(keyF);
            byte[] encodepubKey = GPMethods.str2bytes(key);
            String sec_keyF = alias + ".priv";
            byte[] encodePrivKey = GPMethods.str2bytes(mTerminalApi.loadSystemFile(sec_keyF));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(encodepubKey);
            PublicKey pubKey = keyFactory.generatePublic(x509EncodedKeySpec);
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(encodePrivKey);
            PrivateKey priKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
            keys = new KeyPair(pubKey, priKey);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return keys;
    }


    public CommandResponseData getEncryptedUnionDefinedTerminalSN(byte[] PSN,
                                                                  byte[] ksnKeyIndex) {

        return mDeviceApi.getEncryptedUnionDefinedTerminalSN(PSN, ksnKeyIndex);
    }

    /**
     * 主密钥灌装
     * <p>注：密钥长度：16 , 校验值长度：16</p>
     *
     * @param mainkey
     *            主密钥明文
     * @param mCheck
     *            主密钥明文对应的校验值
     */
    public CommandResponseData updateMainKey(String mainkey, String mCheck) {
        return mDeviceApi.updateMainKey(mainkey, mCheck);
    }

    /**
     * 用指定用途的密钥加密数据，带初始向量时为CBC
     */
    public CommandResponseData encryptData(int groupIndex, byte[] data, int keyUsage, byte[]... iv) {
        // The arguments are reordered for the device call, with keyUsage first and groupIndex
        // third. The iv varargs array is passed on as is and is empty when the caller gives no IV.
        return mDeviceApi.encryptData(keyUsage, data, groupIndex, iv);
    }

    public CommandResponseData getRandom(){
        return mDeviceApi.getRandom();
    }


    // 传输密钥灌装
    public CommandResponseData updateTransKey(String _key){
        return mDeviceApi.updateTransKey(_key);
    }

    /**
     * 工作密钥灌装
     * <p>注：密钥长度：16 , 校验值长度：8</p>
     *
     * @param mFlag
     *            密钥类型 0--MAK   1--TDK  2--PIK
     * @param _key
     *            工作密钥密文
     * @param _kcv 校验值
     *
     */
    public CommandResponseData updateWorkKey(int mFlag,String _key,String _kcv){
        CommandResponseData _cmd = null;
        // The device expects the key ciphertext with the check value appended as one string, for
        // example a 32-hex-digit key followed by its 16-hex-digit check value.
        String keyvalue = _key + _kcv;
        // Only flags 0, 1 and 2 send a command. Any other value leaves _cmd null, so nothing is
        // logged and the caller receives null.
        if(mFlag==2){
            _cmd = mDeviceApi.updatePIK(keyvalue);
        }
        if(mFlag==0){
            _cmd = mDeviceApi.updateMAK(keyvalue);
        }
        if(mFlag==1){
            _cmd = mDeviceApi.updateTDK(keyvalue);
        }
        if (_cmd != null) {
            Log.d(TAG,
                    "update work key response code:"
                            + GPMethods.Int2HexStr(_cmd.getStatusCode(), 4));
        }
        return _cmd;
    }


    /**
     * 密钥组选择
     *
     * @param keyGroupIndex
     *            密钥下标
     */
    public CommandResponseData selectKeyGroup(int keyGroupIndex) {
        return mDeviceApi.selectKeyGroup(keyGroupIndex);
    }

    /**
     * 释放键盘锁定
     */
    public boolean releaseK21ScreenControl() {
        return mDeviceApi.releaseK21ScreenControl();
    }


    //设置加密算法
    public CommandResponseData setEnAlgorithm(int index){
        return mDeviceApi.setEnAlgorithm(index);
    }

    /**
     * 切换背景图片并锁定键盘
     *
     * @param data
     *            图片数据
     * @param zoneNumber
     *            密码输入区个数
     * @param xPosition
     *            密钥区 x 轴位置
     * @param yPosition
     *            密钥区 y 轴位置
     * @return 是否成功
     */
    public boolean switchScreenControlToK21(String[] data, int zoneNumber,
                                            int xPosition, int yPosition) {
        StringBuilder dataStr = new StringBuilder();
        // The data entries are joined in order and later parsed as hex by str2bytes, so each entry
        // must already be hex text.
        for (String str : data) {
            dataStr.append(str);
        }
        // Each of the three values is cast to a single byte, so only the low 8 bits are sent. For
        // example, an x position of 300 becomes (byte) 44, which is sent as 2C.
        byte[] zoneNumbeStrs = new byte[] { (byte) zoneNumber };
        String zoneNumberHexStr = GPMethods.bytesToHexString(zoneNumbeStrs);
        dataStr.append(zoneNumberHexStr);

        byte[] xPositionStrs = new byte[] { (byte) xPosition };
        String xPositionHexStr = GPMethods.bytesToHexString(xPositionStrs);
        dataStr.append(xPositionHexStr);

        byte[] yPositionStrs = new byte[] { (byte) yPosition };
        String yPositionHexStr = GPMethods.bytesToHexString(yPositionStrs);
        dataStr.append(yPositionHexStr);

        return mDeviceApi.switchScreenControlToK21(GPMethods.str2bytes(dataStr
                .toString()));
    }

    /**
     * 获取签名的相关信息
     *
     * @return GetSignResponseEntity 签名信息封装实体
     *
     */
    public GetSignResponseEntity getSignNum() {
        GetSignResponseEntity immediateInfo = new GetSignResponseEntity();
        // The reply is either 4 bytes (sign count, button ID and a 2-byte status) or 2 bytes
        // (status only). An empty or null reply leaves every field of the returned entity at its
        // default.
        byte[] signNum = mDeviceApi.getSignNum();

        if (signNum != null && signNum.length != 0) {
            // 获取签名相关数据
            String signString = GPMethods.bytesToHexString(signNum);
            Log.e("TAG", "command response: " + signString);
            // 1.返回4个字节：签名次数、按钮ID和状态码
            // 2.返回2个字节：只有状态码
            if (signNum.length == 4) { // 返回4个字节
                immediateInfo.setButtonID(signNum[1]); // 设置按钮ID
                // Hex characters 4 to 7 are the last two bytes of a 4-byte reply. For example,
                // bytes 03 05 89 00 give "03058900", a result code of "8900", a button ID of 5 and
                // a sign count of 3.
                immediateInfo.setResCode(signString.substring(4, 8)); // 设置返回码
                // 返回码为9000，表示输入完成
                if (signString.startsWith("9000", 4)) {
                    Log.d(TAG, "输入完成");
                }
                else if (signString.startsWith("6985", 4)) {
                    Log.d(TAG, "使用条件不满足，还未打开键盘");
                }

                // 返回码为8004，表示输入超时
                else if (signString.startsWith("8004", 4)) {
                    Log.d(TAG, "输入超时");
                }

                // 返回码为8005，表示用户取消本次输入操作
                else if (signString.startsWith("8005", 4)) {
                    Log.d(TAG, "取消");
                }

                // 需要继续输入，循环输入数据
                else {
                    // Any status not listed above sets needLoop, telling the caller to poll again.
                    // The 89xx branches below only add log lines and do not change the result.
                    immediateInfo.setNeedLoop(1);
                    // 响应码为8900，说明正在输入
                    if (signString.startsWith("8900", 4)) {
                        Log.d(TAG, "输入中");
                    }
                    // 响应码为8902，说明键盘超过最大输入长度
                    else if (signString.startsWith("8902", 4)) {
                        Log.d(TAG, "输入超过最大长度");
                    }
                    // 响应码为8903，说明键盘输入不足最小输入长度
                    else if (signString.startsWith("8903", 4)) {
                        Log.d(TAG, "输入不足最小长度");
                    }
                }
            }
            else if (signNum.length == 2) { // 返回2个字节
                // In a 2-byte reply the whole hex string is the status, and no button ID is set.
                immediateInfo.setResCode(signString);
                Log.d(TAG, "设备只返回了状态码");
                // 返回码为6985，表示还未打开键盘
                if (signString.equals("6985")) {
                    Log.d(TAG, "使用条件不满足，还未打开键盘");
                }

                // 返回码为8004，表示输入超时
                else if (signString.equals("8004")) {
                    Log.d(TAG, "输入超时");
                }

                // 返回码为8005，表示用户取消本次输入操作
                else if (signString.equals("8005")) {
                    Log.d(TAG, "取消");
                }
            }
            else {
                Log.d(TAG, "未知的指令回复");
            }
            // The first byte is stored as the sign count for every non-empty reply, including
            // replies of unknown length and the status-only form. In the 2-byte case this is the
            // first status byte.
            immediateInfo.setSignCount(signNum[0]); // 设置签名次数
        }
        return immediateInfo;
    }
}
