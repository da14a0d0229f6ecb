/*
 * Implements the card reader interface over two device card services. ID-card detection and its
 * APDU exchange go through the card object fetched from ServiceManager on every call. Contact
 * IC-card power and APDU calls go through the PosCardManager that init() stores, so init() must
 * run before those methods. findIDCard stores the caller's callback in nfcCallBack; the detect
 * listener fires it on success and then clears it, and findICCard restarts detection with whatever
 * callback is still stored.
 */
package com.renletro.reader.pos;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.tormerix.services.ServiceManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.detect.DetectListener;
import com.renletro.reader.DeviceHelper;
import com.renletro.log.LogUtil;
import com.renletro.reader.Logger2;
import com.renletro.cv.ByteUtil;

public class JBPosNFC implements IPOSCardReader {
    private String TAG = getClass().getName();
    /**
     * Callback waiting for the next successful ID-card detection; null when none is pending, and
     * reset to null after it fires.
     */
    private NfcAdapter.ReaderCallback nfcCallBack = null;
    private PosCardManager mPosCardManager;

    @Override
    public void init() {
        mPosCardManager = PosCardManager.getDefault();

    }

    @Override
    public boolean findICCard() {
        // Passes the callback left by an earlier findIDCard, or null, in which case a found card
        // is only logged.
        return findIDCard(nfcCallBack);
    }

    @Override
    public byte[] transceive(byte[] data) {
        try {
            // Any exception, including one from reading buffer on a null response, makes this
            // method return null.
            byte[] temp = ServiceManager.getInstence().getCard().transmitApduToIdCard(data).buffer;
            // one extra trailing byte is appended to the response
            byte[] result = new byte[temp.length + 1];
            // Copies all of temp and leaves the last slot at its default 0; e.g. a 3-byte reply
            // gives a 4-byte result whose byte 3 is 0.
            System.arraycopy(temp, 0, result, 0, result.length - 1);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback readerCallback) {
        boolean result = true;
        this.nfcCallBack = readerCallback;
        try {
            // Detection runs with the timeout value 60000 and reports back through the listener; a
            // true result only means the request did not throw, not that a card was found.
            ServiceManager.getInstence().getCard().openIDCardAndDetect(60000, new DetectListener() {
                @Override
                public void onError(int code, String message) {
                    Logger2.v(TAG, "身份证寻卡失败");
                    try {
                        // On a detection error the card is released with removeCard; an exception
                        // from that is printed and otherwise ignored.
                        ServiceManager.getInstence().getCard().removeCard();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(int cardType) {
                    Logger2.v(TAG, "身份证寻卡成功");
                    if (nfcCallBack != null) {
                        // The callback gets no Tag object, only the signal that a card was found;
                        // data exchange goes through transceive.
                        nfcCallBack.onTagDiscovered(null);
                    }
                    // Clearing the field makes each stored callback fire at most once per
                    // successful detection.
                    nfcCallBack = null;
                }
            });
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // Returning from finally makes result the outcome even if a throwable escapes the
            // catch.
            return result;
        }
    }

    @Override
    public void stopFindIDCard() {
    }

    @Override
    public void stopFindICCard() {
        // stopFindIDCard has no body, so this call stops nothing.
        this.stopFindIDCard();

    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceHelper.getDeviceId(context);
    }

    @Override
    public void icCardPowerOff() {
        Bundle bundle = new Bundle();
        // The picccard-mode key with value h is passed as-is to removeCard; mPosCardManager must
        // already be set by init().
        bundle.putString("picccard-mode", "h");
        mPosCardManager.removeCard(bundle);
    }

    @Override
    public boolean icCardPowerOn() {
        // A reset return code of 0 counts as power-on success; any other code gives false.
        return mPosCardManager.resetCard() == 0;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] bytes) {
        byte[] result = null;
        try {
            if (mPosCardManager != null) {
                PosByteArray responseApdu_DataField = new PosByteArray();
                PosByteArray responseApdu_SW = new PosByteArray();
                // The data field and the status word come back in separate PosByteArray objects.
                mPosCardManager.transmitApduToCard(bytes, bytes.length, responseApdu_DataField, responseApdu_SW);
                if (responseApdu_DataField.buffer != null) {
                    // Data bytes are followed by the status-word bytes; e.g. 2 data bytes and 90
                    // 00 give a 4-byte array.
                    result = new byte[responseApdu_DataField.buffer.length + responseApdu_SW.buffer.length];
                    System.arraycopy(responseApdu_DataField.buffer, 0, result, 0, responseApdu_DataField.buffer.length);
                    System.arraycopy(responseApdu_SW.buffer, 0, result, responseApdu_DataField.buffer.length, responseApdu_SW.buffer.length);
                } else {
                    // With no data field only the status word is returned.
                    result = responseApdu_SW.buffer;
                }
                LogUtil.log(ByteUtil.toHexString(result, 0, 0, result.length));
            }

        } catch (Exception e) {
            LogUtil.log(e.getMessage());
            if (result != null) {
                LogUtil.log(ByteUtil.toHexString(result, 0, 0, result.length));
            }
            e.printStackTrace();
        }
        // Null when mPosCardManager is unset or the exchange throws before a result is built.
        return result;
    }

    @Override
    public boolean isConnected() {
        // Always reports connected; no link state is checked.
        return true;
    }
}
