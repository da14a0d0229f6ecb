// Stand-in for the terminal's CPU card reader driver: only holds the reader's device name.
package com.landicorp.android.eptapi.card;

public abstract class CpuCardDriver<T> {
	private final String deviceName;

	protected CpuCardDriver(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
