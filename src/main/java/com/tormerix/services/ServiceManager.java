package com.tormerix.services;

import com.pos.sdk.card.IdCardService;

/**
 * Entry to the terminal's services.
 */
public class ServiceManager {
    private static ServiceManager instance;
    private IdCardService card;

    public static synchronized ServiceManager getInstence() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /** The contactless ID-card service. */
    public synchronized IdCardService getCard() {
        if (card == null) {
            card = new IdCardService();
        }
        return card;
    }
}
