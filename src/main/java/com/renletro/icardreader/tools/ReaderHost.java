package com.renletro.icardreader.tools;

import android.content.Context;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ReaderConfig;

/**
 * The reader that NfcIdCardReader works for: it reaches the card and takes the results.
 */
public interface ReaderHost {
    ReaderConfig getManagerInfo();

    Context getmContext();

    void handlerMessage(int what, Object obj);

    void handlerError(int code);

    byte[] openId();

    /**
     * authId and readInfo carry a decode-server request to the card; openId takes no request.
     */
    byte[] authId(byte[] data);

    byte[] readInfo(byte[] data);

    void readIDSuccess(IdentityCardZ card);
}
