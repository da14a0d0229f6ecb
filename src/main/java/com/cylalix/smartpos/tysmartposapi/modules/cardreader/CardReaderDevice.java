/*
 * Declares the card reader operations: searching for and reading cards with a listener, raw APDU
 * exchange on chip, contactless and PSAM slots, and Mifare block and value access. Results come
 * back as int codes, OperationResult or CardInfo. The interface fixes only signatures, and
 * implementations define what each code means.
 */
package com.cylalix.smartpos.tysmartposapi.modules.cardreader;

import com.cylalix.smartpos.tysmartposapi.OperationResult;

/**
 * 读卡器：寻卡、读卡、APDU、M1卡
 */
public interface CardReaderDevice {
	CardInfo readCard(String amount, String tradeTime, byte channel, byte mode, CardReaderListener mTYDeviceActionListener, Object...args);

	int active();

	boolean cancelReadCard();

	int closePSAMCard(int no);

	int decreaseValue(int no, int block, int value);

	CardInfo getMagCardData(Object... args);

	int halt();

	int increaseValue(int no, int block, int value);

	int isCardExists();

	int isRfCardExists();

	int openPSAMCard(int no);

	int powerOff();

	OperationResult powerOn();

	OperationResult readBlock(int no, int block);

	OperationResult readMifareUltralightCard(int address);

	OperationResult readValue(int no, int block);

	/**
	 * Both this method and startSearchCard take the same three allow flags (allowMsr, allowIc,
	 * allowRf), so a read can be limited to any mix of card kinds.
	 */
	void setReadCardConfig(boolean allowMsr, boolean allowIc, boolean allowRf);

	int startSearchCard(boolean allowMsr, boolean allowIc, boolean allowRf, int time);

	int stopSearchCard();

	OperationResult transmitIC(byte[] reqApdu);

	OperationResult transmitPSAM(int no, byte[] reqApdu);

	OperationResult transmitRF(byte[] reqApdu);

	int verifyKeyA(int no, byte[] key);

	int verifyKeyB(int no, byte[] key);

	int writeBlock(int no, int block, byte[] data);

	int writeMifareUltralightCard(int address, byte[] data);

	int writeValue(int no, int block, byte[] data);
}
