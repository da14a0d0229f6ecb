/*
 * Holds process-wide SDK settings for card reading. getInstance returns one shared object and
 * refreshes the static ReaderConfig from ReaderManager on every call. The setters write straight
 * into that config, or into ServerTimeouts and the loggers. The selected ReaderType decides which
 * reader class clear() tells to stop its init thread. Setters that touch managerInfo need
 * getInstance to have run first, since the config reference is only filled there.
 */
package sunrise.api;

import android.content.Context;

import com.renletro.reader.ServerTimeouts;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.DebugLog;
import com.renletro.reader.ReaderManager;
import com.renletro.reader.DeviceHelper;
import com.renletro.reader.Logger2;

import org.json.JSONObject;

import sunrise.bluetooth.SRBluetoothCardReader;
import sunrise.nfc.SRnfcCardReader;
import sunrise.otg.SRotgCardReader;
import sunrise.pos.POSCardReader;
import sunrise.serialport.SRSerialPortCardReader;

public class CommonUtil {

	/**
	 * Created lazily by getInstance, with no locking.
	 */
	private static CommonUtil commonUtil = null;
	private static ReaderConfig managerInfo = null;
	
	private boolean isReturnJSON = false;
	/**
	 * Kept on the instance because getInstance replaces managerInfo on each call and copies this
	 * flag onto the new config; it starts as true.
	 */
	private boolean isAuthorise = true;
	private ReaderType readerType = ReaderType.OTG;
	private static final String TAG = "CommonUtil";
	
	/**
	 * 睡眠时间
	 */
	public static final long INIT_THREAD_WAIT_TIME = 23 * 60 * 60 * 1000L;

	public static CommonUtil getInstance() {
		if (commonUtil == null) {
			commonUtil = new CommonUtil();
		}
		// Every call re-reads the config from ReaderManager and reapplies the secure flag last set
		// through setAuthorise (true until then) and the default title.
		managerInfo = ReaderManager.getInstance().getConfig();
		// When ReaderManager has no config, a new ReaderConfig is made, and the setters below
		// write to that object from then on.
		if (managerInfo == null) {
			managerInfo = new ReaderConfig();
		}

		managerInfo.setSecure(commonUtil.isAuthorise);
		managerInfo.setTitle("tyrz-default");

		return commonUtil;
	}

	/**
	 * 释放资源,关闭线程
	 */
	public static void clear() {

		// Each branch calls getInstance again and so re-reads the config. Every ReaderType value
		// has a branch, so the reader class matching the last initReaderType (OTG by default) has
		// its init thread stopped.
		if (CommonUtil.getInstance().getReaderType() == ReaderType.OTG) {
			SRotgCardReader.stopInitThread();
		} else if (CommonUtil.getInstance().getReaderType() == ReaderType.NFC) {
			SRnfcCardReader.stopInitThread();
		} else if (CommonUtil.getInstance().getReaderType() == ReaderType.POS) {
			POSCardReader.stopInitThread();
		} else if (CommonUtil.getInstance().getReaderType() == ReaderType.SERIAL_PORT) {
			SRSerialPortCardReader.stopInitThread();
		} else if (CommonUtil.getInstance().getReaderType() == ReaderType.BLUETOOTH) {
			SRBluetoothCardReader.stopInitThread();
		}	
	}

	public String getAndroidID(Context ctx) {
		return DeviceHelper.getAndroidId(ctx);
	}

	public ReaderType getReaderType() {
		return this.readerType;
	}

	public String getSDKVersion() {
		// Reads from the static config, which stays null until getInstance has run once.
		return managerInfo.getSdkVersion();
	}

	public String getTerminalID(Context ctx) {
		return DeviceHelper.getTerminalId(ctx);
	}

	public void initReaderType(final ReaderType readerType) {
		// Each call sets the transport now in use. Before any call it stays OTG.
		this.readerType = readerType;
		Logger2.info("readerType:"+this.readerType.toString());
	}
	
	public boolean isReturnJSON() {
		return this.isReturnJSON;
	}


	/**
	 * 设置AppKey appKey
	 * 
	 * @param appKey
	 */
	public void setAppKey(final String appKey) {
		managerInfo.setDefaultTitle(appKey);
	}

	/**
	 * 设置AppSecret
	 * 
	 * @param appSecret
	 *            appSecret
	 */
	public void setAppSecret(final String appSecret) {
		managerInfo.setAddress(appSecret);
	}

	public void setAuthServerTimeout(final int timeoutMills) {
		// Values under 500 ms are ignored and keep the earlier timeout: 300 does nothing, while
		// 500 sets both the timeout and its limit to 500.
		if (timeoutMills < 500) {
			return;
		}
		ServerTimeouts.authServerTimeout = timeoutMills;
		ServerTimeouts.authServerTimeoutLimit = timeoutMills;
	}

	/**
	 * 设置接口是否需要鉴权
	 * 
	 * @param needSign
	 *            boolean
	 */
	public void setAuthorise(final boolean needSign) {
		this.isAuthorise = needSign;
		// Also stored in the field so that the next getInstance, which swaps in a fresh config,
		// applies the same flag.
		managerInfo.setSecure(needSign);
	}

	/**
	 * 设置业务流水号
	 * 
	 * @param busiSerial
	 *            业务流水号
	 */
	public void setBusiSerial(final String busiSerial) {
		managerInfo.setAppId(busiSerial);
	}

	/**
	 * 接口参数
	 * 
	 * @param businessData
	 *            接口参数
	 */
	public void setBusinessData(final JSONObject businessData) {
		managerInfo.setConfigJson(businessData);
	}

	public void setDecodeServerTimeout(final int timeoutMills) {
		// Same 500 ms floor as the auth timeout: for 2000, both the decode timeout and its limit
		// become 2000.
		if (timeoutMills < 500) {
			return;
		}
		ServerTimeouts.decodeServerTimeout = timeoutMills;
		ServerTimeouts.decodeServerTimeoutLimit = timeoutMills;
	}

	// 设置请求内部日志是否记录
	public void setFileLog(final boolean needFileLog) {
		// One flag drives both the file logger and DebugLog, so they turn on and off together.
		Logger2.setFileLogEnabled(needFileLog);
		DebugLog.setEnabled(needFileLog);
	}

	/**
	 * 设置是否需要解密照片
	 * 
	 * @param isDecrypt
	 *            boolean
	 */
	public void setIsDecryptPhoto(final boolean isDecrypt) {
		managerInfo.setAutoReconnect(isDecrypt);
	}

	// 设置是否记录运行日志
	public void setNormalLog(final boolean needNormalLog) {
		Logger2.setNormalLogEnabled(needNormalLog);
	}

	/**
	 * 设置业务密码
	 * 
	 * @param password
	 *            业务密码
	 */
	public void setPassword(final String password) {

		managerInfo.setDescription(password);
		// Only the call name is logged, not the password.
		Logger2.log(TAG, "setPassword");

	}

	public void setReturnJSON(boolean isReturnJSON) {
		this.isReturnJSON = isReturnJSON;
	}	  
}
