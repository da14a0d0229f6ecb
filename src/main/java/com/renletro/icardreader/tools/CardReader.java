package com.renletro.icardreader.tools;

/**
 * 卡片通道: power the inserted card on/off and exchange APDUs with it (used by CardOperations).
 */
public interface CardReader {
    boolean cardPowerOn();

    void cardPowerOff();

    /**
     * CardOperations reads the last two bytes of every reply as the status word.
     */
    byte[] transmitCard(byte[] apdu);
}
