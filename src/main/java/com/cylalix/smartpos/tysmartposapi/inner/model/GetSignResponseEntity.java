/*
 * Holds the fields of a security-chip signature-count reply as plain values with getters and
 * setters. Nothing is parsed or checked here.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 安全芯片签名数信息
 */
public class GetSignResponseEntity {
	private byte buttonID;
	private String resCode;
	private int needLoop;
	/**
	 * Kept as a signed byte, so counts above 127 read back negative unless masked with 0xff.
	 */
	private byte signCount;

	public byte getButtonID() {
		return buttonID;
	}

	public void setButtonID(byte buttonID) {
		this.buttonID = buttonID;
	}

	public String getResCode() {
		return resCode;
	}

	public void setResCode(String resCode) {
		this.resCode = resCode;
	}

	public int getNeedLoop() {
		return needLoop;
	}

	public void setNeedLoop(int needLoop) {
		this.needLoop = needLoop;
	}

	public byte getSignCount() {
		return signCount;
	}

	public void setSignCount(byte signCount) {
		this.signCount = signCount;
	}
}
