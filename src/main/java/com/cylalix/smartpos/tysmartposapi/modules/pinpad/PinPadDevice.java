/*
 * Declares the PIN pad and key management operations: PIN entry with a result listener, MAC and
 * data encryption, loading of main, work and DUKPT keys, key pairs, certificates, PIN block format
 * and algorithm choice, and screen-control switching. Most calls return an int code, a boolean or
 * an OperationResult, and the implementation defines their meaning.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pinpad;

import android.os.Bundle;
import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import java.util.ArrayList;

/**
 * 密码键盘与密钥
 */
public interface PinPadDevice {
	/**
	 * Extra params are untyped varargs, so callers may pass none or several.
	 */
	OperationResult calculateMac( byte[] data, int keyIndex, Object... params );

	void cancelPinPad();

	byte[] decrypt(int algorithmIdentifier, String alias, byte[] cipherData);

	boolean deleteCertificate(int groupIndex, String keyName);

	boolean deleteKeyPair(String alias);

	int dukptUpdateBDK(int groupIndex, String BDK);

	int dukptUpdateIPEK(int groupIndex, String IPEK);

	OperationResult dukptUpdateKSN(int groupIndex, String... params);

	byte[] encrypt(int algorithmIdentifier, String alias, byte[] plainData);

	/**
	 * The optional varargs byte arrays let callers pass zero or more extra inputs after keyUsage.
	 */
	OperationResult encryptData(int groupIndex, byte[] data, int keyUsage, byte[]... optional);

	OperationResult encryptKSN(String ksn, String tsn);

	/**
	 * Takes this package's own X500Principal type rather than the javax.security.auth.x500 class,
	 * so callers must import the right one.
	 */
	byte[] generateCSR(String alias, X500Principal subject);

	void generateKeyPair(String alias,int keyAlgorithm, int keyLength);

	byte[] getCertificate(int groupIndex, String keyName, int type);

	OperationResult getEncPinblock(String cardNo, int groupIndex, byte pinMode, String algorithm, String randomNo);

	OperationResult getRandom();

	GetSignResponseEntity getSignNum();

	boolean injectPrivateKey(byte[] key, int algorithm);

	boolean injectPublicKeyCertificate(String keyName, String certFormat, byte[] publicKeyCertificate, int algorithm);

	boolean injectRootCertificate(int groupIndex, String rootCertificateFormat, byte[] rootCertificate, int algorithm);

	String[] queryCertificates(int groupIndex);

	boolean releaseK21ScreenControl();

	int selectKeyGroup(int groupIndex);

	int setEnAlgorithm(int algorithm);

	int setPinBlockFormat(int pinBlockType);

	/**
	 * Both startPinPad overloads return void and report only through PinPadResultListener. The
	 * second overload adds an untyped list.
	 */
	void startPinPad( Bundle bundle, PinPadResultListener listener );

	void startPinPad( Bundle bundle, ArrayList<Object> list, PinPadResultListener listener );

	boolean switchScreenControlToK21(String[] types, int pinpadType, int timeout, int language);

	int updateMainKey(String oldKeyAndKcv, String newKeyAndKcv);

	int updatePlainMainKey(String mainKey);

	int updateTransKey(String workAll);

	int updateWorkKey(int groupIndex, String PIN, String MAC);
}
