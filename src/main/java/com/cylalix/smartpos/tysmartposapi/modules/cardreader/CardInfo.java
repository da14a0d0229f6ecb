/*
 * Describes one card read as plain fields: what kind of card was found, status and response
 * values, and the card data such as number, expiry, tracks, chip data, sequence and holder name.
 * Other code sets and reads every field, and this class derives nothing. Unset strings stay null
 * and the status stays 0.
 */
package com.cylalix.smartpos.tysmartposapi.modules.cardreader;

/**
 * 读卡结果
 */
public class CardInfo {
	/**
	 * Card type is a free string. Its possible values come from whoever fills the object, not from
	 * a check here.
	 */
	private String cardType;
	/**
	 * Numeric status is kept beside the string responseCode and responseStatus. Nothing here keeps
	 * the three in step, so each must be read on its own.
	 */
	private int cardStatus;
	private String responseCode;
	private String responseStatus;
	private String cardNo;
	private String cardValidThru;
	/**
	 * Track strings are stored as given, one per track, with no decoding or length check.
	 */
	private String encTrack1;
	private String encTrack2;
	private String encTrack3;
	private String serviceCode;
	/**
	 * Chip data string, stored as given and null until set.
	 */
	private String icData55;
	private String cardSequence;
	private String cardHolderName;

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public int getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(int cardStatus) {
		this.cardStatus = cardStatus;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardValidThru() {
		return cardValidThru;
	}

	public void setCardValidThru(String cardValidThru) {
		this.cardValidThru = cardValidThru;
	}

	public String getEncTrack1() {
		return encTrack1;
	}

	public void setEncTrack1(String encTrack1) {
		this.encTrack1 = encTrack1;
	}

	public String getEncTrack2() {
		return encTrack2;
	}

	public void setEncTrack2(String encTrack2) {
		this.encTrack2 = encTrack2;
	}

	public String getEncTrack3() {
		return encTrack3;
	}

	public void setEncTrack3(String encTrack3) {
		this.encTrack3 = encTrack3;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getIcData55() {
		return icData55;
	}

	public void setIcData55(String icData55) {
		this.icData55 = icData55;
	}

	public String getCardSequence() {
		return cardSequence;
	}

	public void setCardSequence(String cardSequence) {
		this.cardSequence = cardSequence;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}
}
