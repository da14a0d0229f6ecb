// Stand-in for the Yifeng POS card service interface (AIDL com.yifengcom.yfpos.service.IService), written by
// hand: only the contactless calls that YifengPosReader makes.
package com.yifengcom.yfpos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IService extends IInterface {
    /** Opens the RF field for sec seconds; byte 1 of the answer is above 0 when a card is found. */
    byte[] rfidOpenEx(int sec) throws RemoteException;

    /** Sends an APDU; the answer is [length lo, length hi, data...]. */
    byte[] rfidApduEx(byte[] apdu, int mode) throws RemoteException;

    void rfidCloseEx() throws RemoteException;

    abstract class Stub extends Binder implements IService {
        private static final String DESCRIPTOR = "com.yifengcom.yfpos.service.IService";
        static final int OPEN = FIRST_CALL_TRANSACTION, APDU = FIRST_CALL_TRANSACTION + 1, CLOSE = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IService ? (IService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < OPEN || code > CLOSE) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            byte[] result = null;
            if (code == OPEN) {
                result = rfidOpenEx(data.readInt());
            } else if (code == APDU) {
                byte[] apdu = data.createByteArray();
                result = rfidApduEx(apdu, data.readInt());
            } else {
                rfidCloseEx();
            }
            reply.writeNoException();
            if (code != CLOSE) {
                reply.writeByteArray(result);
            }
            return true;
        }

        private static class Proxy implements IService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private byte[] call(int code, byte[] apdu, int arg) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == APDU) {
                        data.writeByteArray(apdu);
                    }
                    if (code != CLOSE) {
                        data.writeInt(arg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return code == CLOSE ? null : reply.createByteArray();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public byte[] rfidOpenEx(int sec) throws RemoteException {
                return call(OPEN, null, sec);
            }

            @Override
            public byte[] rfidApduEx(byte[] apdu, int mode) throws RemoteException {
                return call(APDU, apdu, mode);
            }

            @Override
            public void rfidCloseEx() throws RemoteException {
                call(CLOSE, null, 0);
            }
        }
    }
}
