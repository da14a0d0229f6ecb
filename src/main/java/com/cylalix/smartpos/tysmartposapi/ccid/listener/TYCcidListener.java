/*
 * Answers a forwarded CCID command, given its CLA, INS and full APDU.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.listener;

/**
 * posservice转来的CCID命令，返回应答
 */
public interface TYCcidListener {
	byte[] onCcidReceived(byte cla, byte ins, byte[] apdu);
}
