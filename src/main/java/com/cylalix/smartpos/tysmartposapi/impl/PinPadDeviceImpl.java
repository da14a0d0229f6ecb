/*
 * Exposes PIN pad and key-management operations as a lazily created singleton, passing most calls
 * to one PinPadHelper built from the BasePos device and terminal APIs. Helper calls return a
 * CommandResponseData whose status 0x9000 is mapped to 0; other statuses are passed back
 * unchanged. Integer-returning methods give 2 for rejected input and 1 when no response came back.
 * PIN entry is asynchronous: startPinPad registers a broadcast receiver and then launches the
 * keyboard activity. The receiver reports key presses and one final PinPadResult through the
 * listener stored in mListener, then unregisters itself.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.helper.PinPadHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.ArrayList;
import java.util.Arrays;

public class PinPadDeviceImpl extends BasePos implements PinPadDevice {

	private final String TAG = "PinPadDeviceImpl";
	/**
	 * Broadcast action the keyboard activity sends back; the receiver registered by startPinPad
	 * filters on it and checks it again in onReceive.
	 */
	public final String PINPAD = "com.cylalix.tysecuritypin.keyboard.result";
	/**
	 * Shared by both startPinPad overloads and the receiver; each new startPinPad call replaces
	 * it, so only the latest caller gets callbacks.
	 */
	private PinPadResultListener mListener;

	private final PinPadHelper mPinPadHelper;

	private static PinPadDeviceImpl pinPadDevice;

	/**
	 * Holds the one active receiver, or null once a final result has unregistered it; startPinPad
	 * uses it to drop a previous registration.
	 */
	private BroadcastReceiver receiver;

	/**
	 * Private so that instances only come from getInstance; the helper is created once here and
	 * reused by every operation.
	 */
	private PinPadDeviceImpl() {
		mPinPadHelper = PinPadHelper.getInstance(getDeviceApi(),getTerminalApi());
	}

	/**
	 * Creates the instance lazily; the second null check inside the lock stops two threads that
	 * both saw null from each building one.
	 */
	public static PinPadDeviceImpl getInstance() {
		if (pinPadDevice == null) {
			synchronized (PinPadDeviceImpl.class) {
				if (pinPadDevice == null) {
					pinPadDevice = new PinPadDeviceImpl();
				}
			}
		}
		return pinPadDevice;
	}

	@Override
	public OperationResult calculateMac( byte[] data, int keyIndex, Object... params ) {
		OperationResult result = new OperationResult();
		if ( data == null || data.length == 0 ) {
			TYLog.e(TAG, "待计算数据为空");
			result.setStatusCode(2);
			return result;
		}

		// An optional first parameter picks the MAC method. A String is used directly and a byte[]
		// is sent as hex. Any other type, or no parameter, leaves method null for the helper to
		// handle.
		String method = null;
		if ( params != null && params.length > 0 ) {
			if ( params[0] instanceof String ) {
				method = (String) params[0];
			} else if ( params[0] instanceof byte[] ) {
				method = GPMethods.bytesToHexString((byte[])params[0]);
			}
		}
		CommandResponseData response = null;
		if (mPinPadHelper != null) {
			response = mPinPadHelper.calculateMac(GPMethods.bytesToHexString(data),(byte)keyIndex,method);
		}
		if (response != null) {
			int code = response.getStatusCode();
			String macStr = (String) response.getData();
			if ( code == 0x9000 ) {
				result.setStatusCode(0);
				// On success with an empty or null MAC string, status 0 is returned with no data
				// set.
				if (macStr == null || macStr.length() <= 0) {
					return result;
				}
				result.setData(macStr);
			} else {
				result.setStatusCode(code);
			}
		}
		return result;
	}

	@Override
	public void cancelPinPad() {

		// Only broadcasts the cancel action. Any result for the pending entry still arrives
		// through the receiver, if one is registered.
		Intent iData = new Intent();
		iData.setAction("com.cylalix.tysecuritypin.cancel");
		getContext().sendBroadcast(iData);

	}

	@Override
	public byte[] decrypt(int algorithmIdentifier, String alias, byte[] cipherData) {
		return mPinPadHelper.decrypt(algorithmIdentifier,alias,cipherData);
	}

	@Override
	public boolean deleteCertificate(int groupIndex, String keyName) {
		return mPinPadHelper.deleteCertificate(groupIndex,keyName);
	}

	@Override
	public boolean deleteKeyPair(String alias) {
		return mPinPadHelper.deleteKeyPair(alias);
	}

	@Override
	public int dukptUpdateBDK(int groupIndex, String BDK) {
		if ( BDK == null || BDK.length() == 0 ) {
			TYLog.e(TAG, "dukptUpdateBDK params error !");
			return 2;
		}
		CommandResponseData commandResponse=null;
		int result = 1;
		if (mPinPadHelper != null) {
			commandResponse = mPinPadHelper.dukptUpdateBDK(groupIndex, BDK);
		}
		if ( commandResponse != null ) {
			result = commandResponse.getStatusCode();
			if ( result == 0x9000 ) {
				result = 0;
			}
		}
		return result;
	}

	@Override
	public int dukptUpdateIPEK(int groupIndex, String IPEK) {
		if ( IPEK == null || IPEK.length() == 0 ) {
			TYLog.e(TAG, "dukptUpdateIPEK params error !");
			return 2;
		}
		// For any group other than 0, a 32-character IPEK gets eight '0' characters appended. For
		// example, a 32-character key becomes 40 characters. Group 0 and other lengths are sent
		// unchanged.
		if ( groupIndex != 0 && IPEK.length() == 32 ) {
			IPEK = IPEK + "00000000";
		}
		CommandResponseData commandResponse=null;
		int result = 1;
		if (mPinPadHelper != null) {
			commandResponse = mPinPadHelper.dukptUpdateIPEK(groupIndex, IPEK);
		}
		if ( commandResponse != null ) {
			result = commandResponse.getStatusCode();
			if ( result == 0x9000 ) {
				result = 0;
			}
		}
		return result;
	}

	@Override
	public OperationResult dukptUpdateKSN(int groupIndex, String... params) {
		OperationResult result = new OperationResult();
		// Only the first KSN parameter is checked. A null or empty params array skips the check
		// and goes straight to the helper.
		if ( params != null && params.length > 0 ) {
			if ( params[0] == null || params[0].length() == 0 ) {
				TYLog.e(TAG, "dukptUpdateKSN params error !");
				result.setStatusCode(2);
				return result;
			}
		}

		CommandResponseData commandResponse=null;
		if ( mPinPadHelper != null ) {
			commandResponse = mPinPadHelper.dukptUpdateKSN(groupIndex,params);
		}
		if ( commandResponse != null ) {
			int code = commandResponse.getStatusCode();
			if( code == 0x9000 ) {
				result.setStatusCode(0);
				// On success the KSN returned by the device becomes the data; this branch does not
				// check whether it is empty.
				result.setData((String) commandResponse.getData());
			} else {
				result.setStatusCode(code);
			}
		}
		return result;
	}

	@Override
	public byte[] encrypt(int algorithmIdentifier, String alias, byte[] plainData) {
		return mPinPadHelper.encrypt(algorithmIdentifier, alias, plainData);
	}

	@Override
	public OperationResult encryptData(int groupIndex, byte[] data, int keyUsage, byte[]... optional) {
		//获取结果
		OperationResult result = new OperationResult();
		if ( data == null || data.length == 0 ) {
			TYLog.e(TAG, "encryptData params error!");
			result.setStatusCode(2);
			return result;
		}
		// pad to a multiple of 8: 0x80 followed by zeros
		if (data.length % 8 != 0) {
			int originalLength = data.length;
			int length = originalLength + 8 - originalLength % 8;
			// Arrays.copyOf already pads the new tail with zeros; the fills below set the 0x80
			// marker and write those zeros again.
			data = Arrays.copyOf(data, length);
			Arrays.fill(data, originalLength, originalLength + 1, (byte) 0x80);
			if (length > originalLength + 1) {
				Arrays.fill(data, originalLength + 1, length, (byte) 0x00);
			}
		}
		CommandResponseData response = null;
		if ( mPinPadHelper != null ) {
			response = mPinPadHelper.encryptData(groupIndex,data,keyUsage,optional);
		}
		if (response != null) {
			int statusCode = response.getStatusCode();
			String encryptedData = (String) response.getData();
			if ( statusCode == 0x9000 ) {
				result.setStatusCode(0);
				if (encryptedData == null || encryptedData.length() <= 0) {
					return result;
				}
				// Writes the encrypted hex to the debug log on every successful call.
				TYLog.d(TAG, "encryptData = "+encryptedData);
				result.setData(encryptedData);
			} else {
				result.setStatusCode(statusCode);
			}
		}
		return result;
	}

	@Override
	public OperationResult encryptKSN(String ksn, String tsn) {
		OperationResult result = new OperationResult();
		if ( ksn == null || ksn.length() == 0 || tsn == null || tsn.length() == 0 ) {
			TYLog.e("PinPadDeviceImpl", "");
			result.setStatusCode(2);
			return result;
		}
		// getBytes() uses the platform default charset, so non-ASCII KSN or TSN text is encoded
		// according to the device's default.
		byte[] ksnArray = ksn.getBytes();
		byte[] tsnArray = tsn.getBytes();
		String encryptKsn = null;
		CommandResponseData response = null;
		if ( mPinPadHelper != null ) {
			response = mPinPadHelper.getEncryptedUnionDefinedTerminalSN(ksnArray, tsnArray);
		}
		if ( response != null ) {
			int statusCode = response.getStatusCode();
			encryptKsn = (String) response.getData();
			if ( statusCode == 0x9000 ) {
				result.setStatusCode(0);
				if (encryptKsn == null || encryptKsn.length() <= 0) {
					return result;
				}
				result.setData(encryptKsn);
			} else {
				result.setStatusCode(statusCode);
			}
		}
		return result;
	}

	@Override
	public byte[] generateCSR(String alias, X500Principal subject) {
		return mPinPadHelper.generateCSR(alias,subject);
	}

	@Override
	public void generateKeyPair(String alias,int keyAlgorithm, int keyLength) {
		mPinPadHelper.generateKeyPair(alias,keyAlgorithm,keyLength);
	}

	@Override
	public byte[] getCertificate(int groupIndex, String keyName, int type) {
		return mPinPadHelper.getCertificate(groupIndex,keyName,type);
	}

	@Override
	public OperationResult getEncPinblock(String cardNo, int groupIndex, byte pinMode, String algorithm, String randomNo) {
		OperationResult result = new OperationResult();
		CommandResponseData encResponse = null;
		String encryptPinblock = null;
		if ( mPinPadHelper != null )
			encResponse = mPinPadHelper.getEncPinblock(cardNo, groupIndex, pinMode, algorithm, randomNo);
		if (encResponse != null) {
			int code=encResponse.getStatusCode();
			encryptPinblock=(String) encResponse.getData();
			if ( code == 0x9000 ) {
				result.setStatusCode(0);
				if (encryptPinblock == null || encryptPinblock.length() <= 0) {
					return result;
				}
				result.setData(encryptPinblock);
			} else {
				result.setStatusCode(code);
			}
		}
		return result;
	}

	@Override
	public OperationResult getRandom() {
		OperationResult result = new OperationResult();
		CommandResponseData response = null;
		String random = null;
		// When the helper is null, the result comes back with whatever status a new
		// OperationResult starts with and no data.
		if ( mPinPadHelper != null )
			response = mPinPadHelper.getRandom();
		if (response != null) {
			int code = response.getStatusCode();
			random = (String) response.getData();
			if ( code == 0x9000 ) {
				result.setStatusCode(0);
				if (random == null || random.length() <= 0) {
					return result;
				}
				// The random value is written to the debug log before it is returned.
				TYLog.d(TAG, "getRandom = "+random);
				result.setData(random);
			}else{
				result.setStatusCode(code);
			}
		}
		return result;
	}

	@Override
	public GetSignResponseEntity getSignNum() {
		return mPinPadHelper.getSignNum();
	}

	@Override
	public boolean injectPrivateKey(byte[] key, int algorithm) {
		return mPinPadHelper.injectPrivateKey(key, algorithm);
	}

	@Override
	public boolean injectPublicKeyCertificate(String keyName, String certFormat, byte[] publicKeyCertificate, int algorithm) {
		return mPinPadHelper.injectPublicKeyCertificate(keyName,certFormat,publicKeyCertificate,algorithm);
	}

	@Override
	public boolean injectRootCertificate(int groupIndex, String rootCertificateFormat, byte[] rootCertificate, int algorithm) {
		return mPinPadHelper.injectRootCertificate(groupIndex,rootCertificateFormat,rootCertificate,algorithm);
	}

	@Override
	public String[] queryCertificates(int groupIndex) {
		return mPinPadHelper.queryCertificates(groupIndex);
	}

	@Override
	public boolean releaseK21ScreenControl() {
		return mPinPadHelper.releaseK21ScreenControl();
	}

	@Override
	public int selectKeyGroup(int groupIndex) {
		// Only negative indexes are rejected here; the upper bound is left to the device.
		if ( groupIndex  < 0 ) {
			TYLog.d(TAG, "不支持的密钥索引");
			return 2;
		}
		CommandResponseData commandResponse = null;
		int result = 1;
		if (mPinPadHelper != null) {
			commandResponse = mPinPadHelper.selectKeyGroup(groupIndex);
		}
		if ( commandResponse != null ) {
			result = commandResponse.getStatusCode();
			if (result == 0x9000) {
				result = 0;
			}
		}
		return result;
	}

	@Override
	public int setEnAlgorithm(int algorithm) {
		CommandResponseData commandResponse = null;
		if (mPinPadHelper != null)
			commandResponse = mPinPadHelper.setEnAlgorithm(algorithm);
		int result = 1;
		if (commandResponse != null) {
			result = commandResponse.getStatusCode();
			if (result == 0x9000) {
				result = 0;
			}
		}
		return result;
	}

	@Override
	public int setPinBlockFormat(int pinBlockType) {
		// Unlike the other update methods, this returns the helper's value with no 0x9000
		// translation.
		return mPinPadHelper.setPinBlockFormat(pinBlockType);
	}

	@Override
	public void startPinPad( Bundle bundle, PinPadResultListener listener ) {
		mListener = listener;
		// Only one receiver may be registered. Each receiver delivers to the shared mListener, so
		// a leftover one would report the same result twice.
		if (receiver != null)
			getContext().getApplicationContext().unregisterReceiver(receiver);
		receiver = new TYBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PINPAD);
		// The receiver is registered on the application context before the activity starts, so it
		// outlives the caller's Activity and cannot miss an early broadcast.
		getContext().getApplicationContext().registerReceiver(receiver,intentFilter);

		Intent iData = new Intent("com.cylalix.tysecuritypin.keyboard.main");
		iData.putExtra("cardNum", bundle.getString("cardNum"));
		iData.putExtra("amount", bundle.getString("amount"));
		iData.putExtra("timeout", bundle.getString("timeout"));
		iData.putExtra("random", bundle.getString("random"));
		iData.putExtra("minLen", bundle.getString("minLen"));
		iData.putExtra("maxLen", bundle.getString("maxLen"));
		iData.putExtra("merchant", bundle.getString("merchant"));
		iData.putExtra("isHasSound", bundle.getBoolean("isHasSound"));
		iData.putExtra("withDisplayBar", bundle.getBoolean("withDisplayBar"));
		iData.putExtra("withDisplayAmount", bundle.getBoolean("withDisplayAmount"));
		iData.putExtra("isOfflinePin", bundle.getBoolean("isOfflinePin"));
		iData.putExtra("", bundle.getByte(""));
		// An Activity context starts the keyboard for result with request code 101. Any other
		// context needs FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity
		// from outside an Activity.
		if ( getContext() instanceof Activity ) {
			((Activity) getContext()).startActivityForResult(iData, 101);
		} else {
			iData.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(iData);
		}
	}

	@Override
	public void startPinPad( Bundle bundle, ArrayList<Object> list, PinPadResultListener listener ) {
		mListener = listener;
		if (receiver != null)
			getContext().getApplicationContext().unregisterReceiver(receiver);
		receiver = new TYBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PINPAD);
		getContext().getApplicationContext().registerReceiver(receiver, intentFilter);

		Intent iData = new Intent("com.cylalix.tysecuritypin.keyboard.custom.main");
		iData.putParcelableArrayListExtra("keyInfo",(ArrayList) list);
		iData.putExtra("cardNum", bundle.getString("cardNum"));
		iData.putExtra("amount", bundle.getString("amount"));
		iData.putExtra("timeout", bundle.getString("timeout"));
		iData.putExtra("random", bundle.getString("random"));
		iData.putExtra("minLen", bundle.getString("minLen"));
		iData.putExtra("maxLen", bundle.getString("maxLen"));
		iData.putExtra("merchant", bundle.getString("merchant"));
		iData.putExtra("isHasSound", bundle.getBoolean("isHasSound"));
		iData.putExtra("withDisplayBar", bundle.getBoolean("withDisplayBar"));
		iData.putExtra("withDisplayAmount", bundle.getBoolean("withDisplayAmount"));
		iData.putExtra("isOfflinePin", bundle.getBoolean("isOfflinePin"));
		iData.putExtra("", bundle.getString(""));
		iData.putExtra("hint", bundle.getString("hint"));
		iData.putExtra("", bundle.getByte(""));
		if ( getContext() instanceof Activity ) {
			((Activity) getContext()).startActivityForResult(iData, 101);
		} else {
			iData.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(iData);
		}
	}

	class TYBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Broadcast type codes. Only ON_CLICK is non-final. Every other type produces a single
		 * PinPadResult and ends the session.
		 */
		public final int PINPAD_SWITCH_FAILURE = -2;
		public final int CONFIRM_WITH_PIN = -1;
		public final int CONFIRM_WITHOUT_PIN = 20;
		public final int CANCEL = 21;
		public final int TIME_OUT = 22;
		public final int ON_CLICK = 23;
		public final int CANCEL_BROADCAST = 24;
		public final int EXCEPTION = -255;

		public final String TYPE = "type";
		public final String PIN_BLOCK = "pinblock";
		public final String COUNT = "count";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (PINPAD.equals(intent.getAction())) {
				int type = intent.getIntExtra(TYPE, 0);

				// Key-press broadcasts report only the digit count and leave the receiver
				// registered for later events.
				if (type == ON_CLICK) {
					int count = intent.getIntExtra(COUNT, 0);
					TYLog.i(TAG, "count : " + count);
					if (mListener != null) {
						mListener.onKeyDown(count);
					}
				} else {
					PinPadResult pinPadResult = new PinPadResult();
					// Mapping of types to result codes: -1 gives 0 with the pin block, 20 gives 1,
					// 21 or 24 give -1, and 22 gives -2. Every other type, including -2, -255 or a
					// missing type that reads as 0, gives -3.
					if (type == CONFIRM_WITH_PIN) {
						String pinBlock = intent.getStringExtra(PIN_BLOCK);
						pinPadResult.setResultCode(0);
						pinPadResult.setPinBlock(pinBlock);
					} else if (type == CONFIRM_WITHOUT_PIN) {
						pinPadResult.setResultCode(1);
					} else if (type == CANCEL || type == CANCEL_BROADCAST) {
						pinPadResult.setResultCode(-1);
					} else if (type == TIME_OUT) {
						pinPadResult.setResultCode(-2);
					} else {
						pinPadResult.setResultCode(-3);
					}
					TYLog.i(TAG, "PinPadResult : " + pinPadResult.toString());

					if (mListener != null) {
						mListener.onGetPinPadResult(pinPadResult);
					}

					// Unregisters after the final result and clears the field, so the next
					// startPinPad does not unregister it a second time. Android throws
					// IllegalArgumentException when a receiver that is not registered is
					// unregistered.
					if (receiver != null)
						context.getApplicationContext().unregisterReceiver(receiver);
					receiver = null;
				}
			}

		}
	}

	@Override
	public boolean switchScreenControlToK21(String[] types, int pinpadType, int timeout, int language) {
		return mPinPadHelper.switchScreenControlToK21(types, pinpadType, timeout, language);
	}

	@Override
	public int updateMainKey(String oldKeyAndKcv, String newKeyAndKcv) {

		// The old key must be non-null with a trimmed length that is a multiple of 8. The new key
		// may be null. For example, 16 characters passes and 15 returns 2. The untrimmed strings
		// are what get sent.
		if (oldKeyAndKcv == null || oldKeyAndKcv.trim().length()%8 != 0
				|| (newKeyAndKcv != null && newKeyAndKcv.trim().length()%8 != 0)) {
			TYLog.d(TAG, "待更新主秘钥有误");
			return 2;
		}
		CommandResponseData commandResponse = null;
		int result = 1;
		if (mPinPadHelper != null)
			commandResponse = mPinPadHelper.updateMainKey(oldKeyAndKcv,newKeyAndKcv);

		if (commandResponse != null) {
			result = commandResponse.getStatusCode();
			if ( result == 0x9000 ) {
				result = 0;
			}
		}
		
		return result;
	}

	@Override
	public int updatePlainMainKey(String mainKey) {
		// Only a plain key of exactly 32 hex characters is accepted. The commands below then run
		// in order, and the first non-zero terminal status stops the sequence with 1.
		if(mainKey == null || mainKey.length() != 32){
			return 2;
		}
		String selectCMD4SPK = GPMethods.bytesToHexString(new byte[]{});
		if(
				getPosTerminal().transceive(selectCMD4SPK).getStatusCode() != 0){
			return 1;
		}
		String selectCMD4TPK = GPMethods.bytesToHexString(new byte[]{});
		if(
				getPosTerminal().transceive(selectCMD4TPK).getStatusCode() != 0){
			return 1;
		}
		// 5-byte command header followed by the key bytes
		byte[] updateMainKey = {};
		byte[] mainkeyBytes = GPMethods.str2bytes(mainKey);
		byte[] mainkeyCMDBytes = new byte[mainkeyBytes.length + 5];
		System.arraycopy(updateMainKey, 0, mainkeyCMDBytes, 0, 5);
		System.arraycopy(mainkeyBytes, 0, mainkeyCMDBytes, 5, mainkeyBytes.length);
		String updateMainKeyCMD4TPK = GPMethods.bytesToHexString(mainkeyCMDBytes);
		if(
				getPosTerminal().transceive(updateMainKeyCMD4TPK).getStatusCode() != 0){
			return 1;
		}
		String selectCMD4S = GPMethods.bytesToHexString(new byte[]{});
		if(
				getPosTerminal().transceive(selectCMD4S).getStatusCode() != 0){
			return 1;
		}
		return 0;
	}

	@Override
	public int updateTransKey(String workAll) {
		// A null value, or one whose trimmed length is not a multiple of 8, returns 2 before
		// anything is sent.
		if (workAll == null || workAll.trim().length()%8 != 0) {
			TYLog.d(TAG, "");
			return 2;
		}
		CommandResponseData commandResponse = null;
		int result = 1;
		if (mPinPadHelper != null)
			commandResponse = mPinPadHelper.updateTransKey(workAll);

		if (commandResponse != null) {
			result = commandResponse.getStatusCode();
			if ( result == 0x9000 ) {
				result = 0;
			}
		}
		return result;
	}

	@Override
	public int updateWorkKey(int groupIndex, String PIN, String MAC) {
		// Both PIN and MAC keys must be present with trimmed lengths that are multiples of 8. For
		// example, 32 characters each passes, while a 30-character MAC returns 2.
		if ( PIN == null || ( PIN.trim().length()%8 != 0 ) || MAC == null || ( MAC.trim().length()%8 != 0 ) ) {
			TYLog.d(TAG, "待更新工作秘钥有误");
			return 2;
		}
		CommandResponseData commandResponse = null;
		int result = 1;
		if (mPinPadHelper != null)
			commandResponse = mPinPadHelper.updateWorkKey(groupIndex,PIN,MAC);
		if ( commandResponse != null ) {
			result = commandResponse.getStatusCode();
			if ( result == 0x9000 ) {
				result = 0;
			}
		}
		return result;
	}

}
