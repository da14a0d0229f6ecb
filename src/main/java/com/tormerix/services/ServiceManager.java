package com.tormerix.services;

import com.pos.sdk.card.IdCardService;
import com.renletro.log.AppLog;

/**
 * Entry to the terminal's services.
 */
public class ServiceManager {
    private static ServiceManager instance;
    private IdCardService card;

    /**
     * Made on first use under the class lock, so every caller gets the same instance.
     */
    public static synchronized ServiceManager getInstence() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /** The contactless ID-card service. */
    public synchronized IdCardService getCard() {
        // One IdCardService per manager, made on first use.
        if (card == null) {
            card = new IdCardService();
        }
        return card;
    }

    /** Checks the data a print job is about to print: false when there is none. */
    public boolean verifyPrint(String verifyData) {
        // Logs only the length of the data, never its content.
        AppLog.debug(getClass(), "verifyPrint: " + (verifyData == null ? "none" : verifyData.length() + " chars"));
        return verifyData != null;
    }
}
