package com.renletro.reader;

import com.renletro.icardreader.model.IdentityCardZ;

/**
 * Receives a decoded card: the text block, the photo, then the whole card.
 */
public interface IdInfoListener {
    void idInfo(IdentityCardZ card);

    void idImage(byte[] image);

    void idInfoText(byte[] text);
}
