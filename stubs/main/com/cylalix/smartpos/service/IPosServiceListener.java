// Stand-in for the POS terminal system service's event callback (binder interface of the vendor "posservice").
package com.cylalix.smartpos.service;

import android.os.RemoteException;

/**
 * Receives event frames (CLA INS P1 P2 [data]) pushed by the terminal service.
 */
public interface IPosServiceListener {
    void onEvent(byte[] data) throws RemoteException;
}
