/*
 * Holds one magnetic-stripe read result as plain mutable fields. Nothing is checked or derived
 * here, so every value is exactly what the reader code stored. Any field that is never set stays
 * null, or 0 for the status.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 磁条卡读卡结果（DeviceApi.getMscData）
 */
public class CardInfo {
	/**
	 * Status of the read as an int. Nothing in this class interprets it, so callers compare it
	 * themselves.
	 */
	private int statusCode;
	private String cardNumber;
	/**
	 * The three track strings, one per track, are stored as given. No decoding, length check or
	 * cross-check against cardNumber happens here.
	 */
	private String encTrack1Ex;
	private String encTrack2Ex;
	private String encTrack3Ex;
	private String expiryDate;
	private String serviceCode;
	private String randomNum;
	private String batchFlowNum;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getEncTrack1Ex() {
		return encTrack1Ex;
	}

	public void setEncTrack1Ex(String encTrack1Ex) {
		this.encTrack1Ex = encTrack1Ex;
	}

	public String getEncTrack2Ex() {
		return encTrack2Ex;
	}

	public void setEncTrack2Ex(String encTrack2Ex) {
		this.encTrack2Ex = encTrack2Ex;
	}

	public String getEncTrack3Ex() {
		return encTrack3Ex;
	}

	public void setEncTrack3Ex(String encTrack3Ex) {
		this.encTrack3Ex = encTrack3Ex;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public void setRandomNum(String randomNum) {
		this.randomNum = randomNum;
	}

	public void setBatchFlowNum(String batchFlowNum) {
		this.batchFlowNum = batchFlowNum;
	}
}
