// Stand-in for the ESA (E5_FNT) POS terminal's card-reader SDK: RF exchanges go to the simulated terminal RF module (sunrise.pos.PosRfModule).
package com.renletro.reader.pos;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.renletro.reader.DeviceHelper;
import sunrise.pos.PosRfModule;

public class ESAPOSReader implements IPOSCardReader {

    public ESAPOSReader() {
    }

    @Override
    public void init() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceHelper.getDeviceId(context);
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
        return PosRfModule.get().findCard();
    }

    @Override
    public void stopFindIDCard() {
    }

    /** RF exchange with the card in the field; the reply carries one trailing 0x00 like the other RF readers. */
    @Override
    public byte[] transceive(byte[] apdu) {
        return PosRfModule.get().transceive(apdu);
    }

    @Override
    public boolean findICCard() {
        return false;
    }

    @Override
    public void stopFindICCard() {
    }

    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] apdu) {
        return null;
    }

    @Override
    public void icCardPowerOff() {
    }
}
