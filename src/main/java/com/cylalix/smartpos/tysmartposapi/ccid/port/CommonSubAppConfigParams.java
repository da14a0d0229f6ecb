/*
 * Keeps sub-application command settings as static bytes shared by the whole process: instruction
 * codes for swipe, PIN, MAC and master-key update, plus random, timeout and data lengths and track
 * options. Every field is 0 until its setter runs. Values are stored exactly as passed, with no
 * range checks, and the accessors read and write the fields directly.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.port;

/**
 * 子应用命令配置参数（由F0 8A命令读出，见DeviceApi.getCommonSubAppConfigParam）
 */
public class CommonSubAppConfigParams {
	/**
	 * The INS values are held as plain bytes, so any instruction code can be stored without
	 * conversion.
	 */
	private static byte swipeCardIns;
	private static byte pinIns;
	private static byte macIns;
	private static byte masterKeyUpdateIns;
	/**
	 * Length fields are signed bytes, so a value above 127 reads back negative unless it is masked
	 * with 0xff.
	 */
	private static byte swipeCardRandomLen;
	private static byte swipeCardDownGradeTransactionLen;
	private static byte inputPinTimeoutLen;
	private static byte inputPinRandomLen;
	private static byte calculateMacRandomLen;
	private static byte batchflowTag;
	private static byte encTrackType;
	private static byte encrytDataRandomLen;

	public static byte getSwipeCardIns() {
		return swipeCardIns;
	}

	public static void setSwipeCardIns(byte value) {
		swipeCardIns = value;
	}

	public static byte getPinIns() {
		return pinIns;
	}

	public static void setPinIns(byte value) {
		pinIns = value;
	}

	public static byte getMacIns() {
		return macIns;
	}

	public static void setMacIns(byte value) {
		macIns = value;
	}

	public static byte getMasterKeyUpdateIns() {
		return masterKeyUpdateIns;
	}

	public static void setMasterKeyUpdateIns(byte value) {
		masterKeyUpdateIns = value;
	}

	public static byte getSwipeCardRandomLen() {
		return swipeCardRandomLen;
	}

	public static void setSwipeCardRandomLen(byte value) {
		swipeCardRandomLen = value;
	}

	public static byte getSwipeCardDownGradeTransactionLen() {
		return swipeCardDownGradeTransactionLen;
	}

	public static void setSwipeCardDownGradeTransactionLen(byte value) {
		swipeCardDownGradeTransactionLen = value;
	}

	public static void setInputPinTimeoutLen(byte value) {
		inputPinTimeoutLen = value;
	}

	public static byte getInputPinRandomLen() {
		return inputPinRandomLen;
	}

	public static void setInputPinRandomLen(byte value) {
		inputPinRandomLen = value;
	}

	public static byte getCalculateMacRandomLen() {
		return calculateMacRandomLen;
	}

	public static void setCalculateMacRandomLen(byte value) {
		calculateMacRandomLen = value;
	}

	public static byte getBatchflowTag() {
		return batchflowTag;
	}

	public static void setBatchflowTag(byte value) {
		batchflowTag = value;
	}

	public static byte getEncTrackType() {
		return encTrackType;
	}

	public static void setEncTrackType(byte value) {
		encTrackType = value;
	}

	public static byte getEncrytDataRandomLen() {
		return encrytDataRandomLen;
	}

	public static void setEncrytDataRandomLen(byte value) {
		encrytDataRandomLen = value;
	}
}
