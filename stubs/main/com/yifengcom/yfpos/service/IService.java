// Stand-in for the Yifeng POS card service interface (AIDL com.yifengcom.yfpos.service.IService), written by
// hand: only the contactless calls that YifengPosReader makes, on a service bound in this process.
package com.yifengcom.yfpos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IService extends IInterface {
    /** Opens the RF field for sec seconds; byte 1 of the answer is above 0 when a card is found. */
    byte[] rfidOpenEx(int sec) throws RemoteException;

    /** Sends an APDU; the answer is [length lo, length hi, data...]. */
    byte[] rfidApduEx(byte[] apdu, int mode) throws RemoteException;

    void rfidCloseEx() throws RemoteException;

    abstract class Stub extends Binder implements IService {
        private static final String DESCRIPTOR = "com.yifengcom.yfpos.service.IService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's own object; null when the binder is none or not this interface. */
        public static IService asInterface(IBinder binder) {
            // Unlike generated AIDL code, a remote binder gives null here, not a proxy.
            return binder == null ? null : (IService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
