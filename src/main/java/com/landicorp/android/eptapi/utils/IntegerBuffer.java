package com.landicorp.android.eptapi.utils;

/**
 * Output holder for an int.
 */
public class IntegerBuffer {
	/**
	 * Stays 0 until a callee sets it.
	 */
	private int data;

	public int getData() {
		return data;
	}

	public void setData(int data) {
		this.data = data;
	}
}
