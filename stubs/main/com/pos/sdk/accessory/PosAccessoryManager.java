// Stand-in for the terminal SDK's accessory service (com.pos.sdk.accessory.PosAccessoryManager); only its handle is used.
package com.pos.sdk.accessory;

public class PosAccessoryManager {
    private static final PosAccessoryManager instance = new PosAccessoryManager();

    public static PosAccessoryManager getDefault() {
        return instance;
    }
}
