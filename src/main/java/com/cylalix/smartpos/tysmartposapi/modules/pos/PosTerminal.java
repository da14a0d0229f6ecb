/*
 * Declares terminal-level services: device identity and versions, system properties and files, app
 * install, enable and launcher control, clock, APN and GPS settings, stored merchant, terminal,
 * batch and flow numbers, custom data, raw transceive, and listeners for the security chip.
 * Results come back as booleans, int codes, strings or OperationResult. The implementation defines
 * what each means.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInfo;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceVersion;

/**
 * 终端信息与系统管理
 */
public interface PosTerminal {
	void cancel();

	boolean deleteSysFile(String pathToDel);

	boolean disableStatusBar(int[] buttons);

	/**
	 * Paired values come back together in a String array rather than as separate calls.
	 */
	String[] getBatchAndFlowNo();

	DeviceInfo getDeviceInfo();

	String getDeviceKSN();

	String getDevicePN();

	String getDeviceSN();

	DeviceVersion getDeviceVersion();

	String getLogcat(boolean clear);

	String[] getMerchantAndTerminalNo();

	String getProperties(String key, String defualt);

	boolean installApp(String installFilePath);

	boolean isDebugMode();

	boolean isFileExist(String fileName);

	boolean isForeground(String pkgName);

	String loadSysFile(String fileName);

	OperationResult readCustomData(int diversif);

	void reboot();

	void recovery();

	boolean saveSysFile(String fileName, String fileContent, boolean append);

	boolean setAPN(String apnType, String apnValue, String userName, String password);

	void setCcidListener(TYCcidListener onTYCcidListener);

	boolean setLauncherApp(String packageName, String className);

	void setLogLevel(int val);

	boolean setProperties(String key, String value);

	void setSecurityChipStartedListener(TYSecurityChipStartedListener tyGmListener);

	boolean setSystemClock(String datetime);

	boolean switchAppEnable(String packageName, boolean enabled);

	boolean switchGPS(boolean on);

	/**
	 * The two transceive overloads differ in form: a hex string in with an OperationResult out, or
	 * raw bytes in and raw bytes out.
	 */
	OperationResult transceive(String hexString);

	byte[] transceive(byte[] bytes);

	boolean uninstallApp(String packageName);

	int updateBatchAndFlowNo(String batchNo, String flowNo);

	int updateMerchantAndTerminalNo(String merchantNo, String terminalNo);

	int writeCustomData(int diversif, String writeData);
}
