/*
 * Collects terminal version strings from four kinds of source: three system properties, the
 * service version name, a security-chip sub-application query and a constant. Each getter is
 * independent and can be called in any order or repeated.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.inner;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;

/**
 * 读取终端各部分版本信息
 */
public class VersionInfoController {
	private final DeviceApi mDeviceApi;
	private final TerminalApi mTerminalApi;

	public VersionInfoController(DeviceApi deviceApi, TerminalApi terminalApi) {
		mDeviceApi = deviceApi;
		mTerminalApi = terminalApi;
	}

	public String getBootVersion() {
		return mTerminalApi.getProperties("ro.bootloader", "");
	}

	/** 定制版本（系统构建描述，debug版本含userdebug） */
	public String getInner_Ver() {
		return mTerminalApi.getProperties("ro.build.description", "");
	}

	public String getPosServiceVersion() {
		return mTerminalApi.getVersionName();
	}

	public String getSoftVersion() {
		return mTerminalApi.getProperties("ro.build.display.id", "");
	}

	/** 安全芯片子应用信息 */
	public String getSubVersion() {
		CommandResponseData data = mDeviceApi.querySubApplication();
		// Only status 0x9000 leads to casting the payload to String and returning it. Any other
		// status returns an empty string.
		return data.getStatusCode() == 0x9000 ? (String) data.getData() : "";
	}

	public String getParamsInfo() {
		// Returns a static constant and queries nothing on the device.
		return DeviceApi.CURRENT_SUBAPP_ID;
	}
}
