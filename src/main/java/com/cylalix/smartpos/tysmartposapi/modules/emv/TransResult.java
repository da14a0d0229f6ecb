package com.cylalix.smartpos.tysmartposapi.modules.emv;

/**
 * EMV流程结果
 */
public class TransResult {
	private int resultCode;
	private byte kernelType;
	private byte errL1;
	private byte errL2;
	private byte errL3;
	private byte cvm;
	private byte cmd;
	private byte identify;
	private int sw1Sw2;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setKernelType(byte kernelType) {
		this.kernelType = kernelType;
	}

	public void setErrL1(byte errL1) {
		this.errL1 = errL1;
	}

	public void setErrL2(byte errL2) {
		this.errL2 = errL2;
	}

	public void setErrL3(byte errL3) {
		this.errL3 = errL3;
	}

	public void setCvm(byte cvm) {
		this.cvm = cvm;
	}

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public void setIdentify(byte identify) {
		this.identify = identify;
	}

	public void setSw1Sw2(int sw1Sw2) {
		this.sw1Sw2 = sw1Sw2;
	}
}
