package com.landicorp.android.eptapi.utils;

/**
 * Output holder for a boolean.
 */
public class BooleanBuffer {
	/**
	 * Stays false until a callee sets it.
	 */
	private boolean data;

	public boolean getData() {
		return data;
	}

	public void setData(boolean data) {
		this.data = data;
	}
}
