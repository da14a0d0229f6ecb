/*
 * Holds a vendor and model string pair with plain getters and setters. Both stay null until set.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.inner;

/**
 * 设备厂商与型号
 */
public class DeviceInfo {
	private String vendor;
	private String model;

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
