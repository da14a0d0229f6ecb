/*
 * Carries a PIN entry outcome: an int result code and the PIN block string, neither of which is
 * checked.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pinpad;

/**
 * 密码键盘结果
 */
public class PinPadResult {
	private int resultCode;
	private String pinBlock;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getPinBlock() {
		return pinBlock;
	}

	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}

	/**
	 * Builds a one-line form. For example, code 0 with no block gives PinPadResult{resultCode=0,
	 * pinBlock=null}.
	 */
	@Override
	public String toString() {
		return "PinPadResult{resultCode=" + resultCode + ", pinBlock=" + pinBlock + "}";
	}
}
