package com.renletro.detect;

/**
 * Result of a card search on the terminal's card service.
 */
public interface DetectListener {
    /**
     * onSuccess carries the type of the card found; onError carries a code and a message.
     */
    void onSuccess(int cardType);

    void onError(int code, String message);
}
