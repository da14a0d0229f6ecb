package com.cylalix.smartpos.emv.inter;

import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;

/**
 * EMV内核回调终端的接口：与卡片交换APDU、取随机数
 */
public interface EmvTerminalInter {
	void setListener(EMVTransListener listener);

	/** 接触式IC卡APDU，返回卡片应答（数据+SW） */
	byte[] emvIcCardPassThrough(byte[] apdu);

	/** 非接卡APDU，返回卡片应答（数据+SW） */
	byte[] emvNfcPassThrough(byte[] apdu);

	byte[] emvGetRandom();
}
