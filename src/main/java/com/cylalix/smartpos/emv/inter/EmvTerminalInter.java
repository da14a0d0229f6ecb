/*
 * Lets the EMV kernel reach the terminal: setListener takes the transaction listener, and the
 * other methods exchange APDUs, fetch a random number and list AIDs.
 */
package com.cylalix.smartpos.emv.inter;

import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;

import java.util.List;

/**
 * EMV内核回调终端的接口：与卡片交换APDU、取随机数、取终端AID列表
 */
public interface EmvTerminalInter {
	void setListener(EMVTransListener listener);

	/** 接触式IC卡APDU，返回卡片应答（数据+SW） */
	byte[] emvIcCardPassThrough(byte[] apdu);

	/** 非接卡APDU，返回卡片应答（数据+SW） */
	byte[] emvNfcPassThrough(byte[] apdu);

	byte[] emvGetRandom();

	/** 终端加载的AID参数（每项为含9F06的TLV）：通用列表加上非接或接触列表 */
	List<byte[]> emvGetAids(boolean contactless);
}
