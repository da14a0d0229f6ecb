/*
 * Extends the EMV transaction result with raw PIN data bytes, which are stored by reference
 * without copying.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 持卡人密码输入结果
 */
public class PINResult extends com.cylalix.smartpos.tysmartposapi.modules.emv.TransResult {
	private byte[] pindata;

	public void setPindata(byte[] pindata) {
		this.pindata = pindata;
	}
}
