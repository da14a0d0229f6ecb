package com.renletro.reader.pos;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * A POS terminal's card reader: the contactless ID card (transceive answers end with one extra
 * 0 byte) and the contact IC card.
 */
public interface IPOSCardReader {
    void init();

    boolean isConnected();

    String getDeviceId(Context context);

    boolean findIDCard(NfcAdapter.ReaderCallback callback);

    void stopFindIDCard();

    boolean findICCard();

    void stopFindICCard();

    /**
     * Answers end with one extra 0 byte that is not part of the card's own reply.
     */
    byte[] transceive(byte[] apdu);

    boolean icCardPowerOn();

    byte[] icCardTransmitApdu(byte[] apdu);

    void icCardPowerOff();
}
