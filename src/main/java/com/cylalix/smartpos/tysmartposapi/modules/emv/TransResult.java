/*
 * Holds the outcome of an EMV flow as plain fields: an int result code, several one-byte
 * diagnostic values and an int status word. PINResult extends it to add PIN data, so any
 * TransResult reference may carry that subclass.
 */
package com.cylalix.smartpos.tysmartposapi.modules.emv;

/**
 * EMV流程结果
 */
public class TransResult {
	private int resultCode;
	private byte kernelType;
	/**
	 * Each error level is a signed byte, so values above 127 read back negative unless masked with
	 * 0xff.
	 */
	private byte errL1;
	private byte errL2;
	private byte errL3;
	private byte cvm;
	private byte cmd;
	private byte identify;
	/**
	 * Held as an int and stored as given. No splitting or range check is done here.
	 */
	private int sw1Sw2;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public byte getKernelType() {
		return kernelType;
	}

	public void setKernelType(byte kernelType) {
		this.kernelType = kernelType;
	}

	public byte getErrL1() {
		return errL1;
	}

	public void setErrL1(byte errL1) {
		this.errL1 = errL1;
	}

	public byte getErrL2() {
		return errL2;
	}

	public void setErrL2(byte errL2) {
		this.errL2 = errL2;
	}

	public byte getErrL3() {
		return errL3;
	}

	public void setErrL3(byte errL3) {
		this.errL3 = errL3;
	}

	public byte getCvm() {
		return cvm;
	}

	public void setCvm(byte cvm) {
		this.cvm = cvm;
	}

	public byte getCmd() {
		return cmd;
	}

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public byte getIdentify() {
		return identify;
	}

	public void setIdentify(byte identify) {
		this.identify = identify;
	}

	public int getSw1Sw2() {
		return sw1Sw2;
	}

	public void setSw1Sw2(int sw1Sw2) {
		this.sw1Sw2 = sw1Sw2;
	}
}
