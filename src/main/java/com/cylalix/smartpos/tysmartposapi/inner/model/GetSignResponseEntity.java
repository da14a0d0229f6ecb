package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 安全芯片签名数信息
 */
public class GetSignResponseEntity {
	private byte buttonID;
	private String resCode;
	private int needLoop;
	private byte signCount;

	public void setButtonID(byte buttonID) {
		this.buttonID = buttonID;
	}

	public void setResCode(String resCode) {
		this.resCode = resCode;
	}

	public void setNeedLoop(int needLoop) {
		this.needLoop = needLoop;
	}

	public void setSignCount(byte signCount) {
		this.signCount = signCount;
	}
}
