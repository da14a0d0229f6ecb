/*
 * Thin facade over PosServiceSupport for system-level operations: installing and removing apps,
 * system files, properties, reboot and recovery, APN, clock, GPS, listener registration and AID
 * lists. Every method forwards its arguments unchanged and returns the service's result, so any
 * failure is whatever PosServiceSupport reports. BasePos.init builds one instance that all modules
 * share.
 */
package com.cylalix.smartpos.tysmartposapi.inner.api;

import android.content.Context;

import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;

import java.util.List;

/**
 * 终端系统接口：文件、属性、应用、系统设置，经posservice完成
 */
public class TerminalApi {
	/**
	 * The same PosServiceSupport that BasePos.init also hands to DeviceApi.
	 */
	private final PosServiceSupport mPosServiceSupport;

	public TerminalApi(PosServiceSupport posServiceSupport) {
		mPosServiceSupport = posServiceSupport;
	}

	public String installApp(String path) {
		return mPosServiceSupport.installApp(path);
	}

	public String appUninstall(String packageName) {
		return mPosServiceSupport.appUninstall(packageName);
	}

	public boolean deleteSystemFile(String path) {
		return mPosServiceSupport.deleteSystemFile(path);
	}

	public void disableStatusBar(int[] buttons) {
		mPosServiceSupport.disableStatusBar(buttons);
	}

	public String getProperties(String key, String def) {
		return mPosServiceSupport.getProperties(key, def);
	}

	public boolean setProperties(String key, String value) {
		return mPosServiceSupport.setProperties(key, value);
	}

	public String[] querySystemFile(String param) {
		// The service-side method is querySystemFiles; param passes through as-is.
		return mPosServiceSupport.querySystemFiles(param);
	}

	public boolean isFileExist(String path) {
		return mPosServiceSupport.isFileExist(path);
	}

	public String loadSystemFile(String path) {
		return mPosServiceSupport.loadSystemFile(path);
	}

	public boolean saveSystemFile(String path, String content) {
		// The two-argument form passes append=false to the service.
		return mPosServiceSupport.saveSystemFile(path, content, false);
	}

	public boolean saveSystemFile(String path, String content, boolean append) {
		return mPosServiceSupport.saveSystemFile(path, content, append);
	}

	public void reboot() {
		mPosServiceSupport.reboot();
	}

	public void recovery() {
		mPosServiceSupport.recovery();
	}

	public boolean setAPN(Context context, String name, String apn, String user, String password) {
		return mPosServiceSupport.setAPN(context, name, apn, user, password);
	}

	public void setCcidListener(TYCcidListener listener) {
		// Listeners are handed to the service for registration; this class keeps no reference to
		// them.
		mPosServiceSupport.setCcidListener(listener);
	}

	public void setCardSearchedListener(TYCardSearchedListener listener) {
		mPosServiceSupport.setCardSearchedListener(listener);
	}

	public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
		mPosServiceSupport.setSecurityChipStartedListener(listener);
	}

	public boolean setSystemClock(String datetime) {
		return mPosServiceSupport.setSystemClock(datetime);
	}

	public boolean switchAppEnable(String packageName, boolean enable) {
		return mPosServiceSupport.switchAppEnable(packageName, enable);
	}

	public boolean switchGPS(boolean on) {
		return mPosServiceSupport.switchGPS(on);
	}

	public String getVersionName() {
		return mPosServiceSupport.getVersionName();
	}

	public List<byte[]> getAids() {
		// EmvTerminalImpl.emvGetAids adds entries to the list returned here, so an unmodifiable
		// list would make that call throw UnsupportedOperationException.
		return mPosServiceSupport.getAids();
	}

	public List<byte[]> getIcAids() {
		// Contact-card AIDs, appended after the general list when the kernel asks for contact
		// AIDs.
		return mPosServiceSupport.getIcAids();
	}

	public List<byte[]> getRfAids() {
		// Contactless AIDs, appended after the general list for contactless transactions.
		return mPosServiceSupport.getRfAids();
	}
}
