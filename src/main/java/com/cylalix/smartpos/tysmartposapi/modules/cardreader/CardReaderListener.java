/*
 * Callback pair through which card reader code reports a found card type and a read result, both
 * as CardInfo.
 */
package com.cylalix.smartpos.tysmartposapi.modules.cardreader;

/**
 * 读卡回调：寻到卡类型、读卡结果
 */
public interface CardReaderListener {
	void onReadCard(CardInfo cardInfo);

	void onReadCardType(CardInfo cardInfo);
}
