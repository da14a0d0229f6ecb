// Stand-in for the POS terminal system service's CCID callback (binder interface of the vendor "posservice").
package com.cylalix.smartpos.service;

import android.os.RemoteException;

/**
 * Receives a CCID command APDU forwarded by the terminal service and returns the answer.
 */
public interface ICcidListener {
    byte[] onCcidReceived(byte[] apdu) throws RemoteException;
}
