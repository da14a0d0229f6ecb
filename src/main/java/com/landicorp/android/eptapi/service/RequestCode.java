/*
 * Maps known request ids to fixed names and leaves every other id readable as hexadecimal, so logs
 * never show a bare decimal code.
 */
package com.landicorp.android.eptapi.service;

/**
 * Names of the service request codes, for logs.
 */
public class RequestCode {
	public static String getDescription(int requestId) {
		switch (requestId) {
		case 4097:
			return "SIGNPANEL_OPEN";
		case 4098:
			return "SIGNPANEL_CLOSE";
		case 4099:
			return "SIGNPANEL_START_SIGN";
		case 4100:
			return "SIGNPANEL_END_SIGN";
		case 4101:
			return "SIGNPANEL_SET_PARAM";
		case 4102:
			return "SIGNPANEL_GET_PARAM";
		case 4103:
			return "SIGNPANEL_GET_DATA";
		case 4104:
			return "SIGNPANEL_JBIG_COMPRESS";
		case 4105:
			return "SIGNPANEL_JBIG_DECOMPRESS";
		case 4106:
			return "SIGNPANEL_TRANS_TO_PRINTER";
		case 4108:
			return "SIGNPANEL_STOP_SIGN";
		case 5120:
			return "DOCKER";
		case 16711683:
			return "EMV";
		default:
			// Ids without a case print in lowercase hex, so 4107, which has no case, prints as
			// "0x100b".
			return "0x" + Integer.toHexString(requestId);
		}
	}
}
