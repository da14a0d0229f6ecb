/*
 * Bundles the inputs of one EMV transaction as plain fields with accessors. No field is validated
 * or derived, so anything not set keeps its Java default: false, 0 or null.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * EMV交易数据
 */
public class EMVTransData {
	private boolean supportCVM;
	/**
	 * Free-form extra parameters keyed by name. The setter stores the caller's map by reference,
	 * so later changes by the caller show up here. It is null until set.
	 */
	private java.util.Map<String, Object> extField;
	private int flow;
	private boolean cardAuth;
	private boolean supportEC;
	private boolean forceOnline;
	/**
	 * Transaction type is kept as a signed byte, so values above 127 read back negative unless
	 * masked with 0xff.
	 */
	private byte transType;
	private String traceNo;
	/**
	 * Amounts are whole long values with no scaling or sign check applied here. Both fields must
	 * use the same unit the caller chose.
	 */
	private long amount;
	private long otherAmount;
	/**
	 * Date and time are stored as the given strings, with no format enforced or parsed.
	 */
	private String transDate;
	private String transTime;

	public boolean isSupportCVM() {
		return supportCVM;
	}

	public java.util.Map<String, Object> getExtField() {
		return extField;
	}

	public void setExtField(java.util.Map<String, Object> extField) {
		this.extField = extField;
	}

	public int getFlow() {
		return flow;
	}

	public void setFlow(int flow) {
		this.flow = flow;
	}

	public boolean isCardAuth() {
		return cardAuth;
	}

	public void setCardAuth(boolean cardAuth) {
		this.cardAuth = cardAuth;
	}

	public boolean isSupportEC() {
		return supportEC;
	}

	public boolean isForceOnline() {
		return forceOnline;
	}

	public void setForceOnline(boolean forceOnline) {
		this.forceOnline = forceOnline;
	}

	public byte getTransType() {
		return transType;
	}

	public void setTransType(byte transType) {
		this.transType = transType;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public long getOtherAmount() {
		return otherAmount;
	}

	public void setOtherAmount(long otherAmount) {
		this.otherAmount = otherAmount;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}
}
