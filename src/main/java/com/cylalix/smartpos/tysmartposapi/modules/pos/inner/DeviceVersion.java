/*
 * Gathers the version strings of each terminal part into one object with plain getters and
 * setters. Values are filled from outside, and each stays null until set.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.inner;

/**
 * 设备各部分版本
 */
public class DeviceVersion {
	/**
	 * Every field is a plain string with no format, length or null check.
	 */
	private String androidVersion;
	private String bootVerion;
	private String customVersion;
	private String posServiceVersion;
	private String softVersion;
	private String subVersion;
	private String paramsInfo;

	public String getAndroidVersion() {
		return androidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}

	public String getBootVerion() {
		return bootVerion;
	}

	public void setBootVerion(String bootVerion) {
		this.bootVerion = bootVerion;
	}

	public String getCustomVersion() {
		return customVersion;
	}

	public void setCustomVersion(String customVersion) {
		this.customVersion = customVersion;
	}

	public String getPosServiceVersion() {
		return posServiceVersion;
	}

	public void setPosServiceVersion(String posServiceVersion) {
		this.posServiceVersion = posServiceVersion;
	}

	public String getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}

	public String getSubVersion() {
		return subVersion;
	}

	public void setSubVersion(String subVersion) {
		this.subVersion = subVersion;
	}

	public String getParamsInfo() {
		return paramsInfo;
	}

	public void setParamsInfo(String paramsInfo) {
		this.paramsInfo = paramsInfo;
	}
}
