/*
 * Defines a Binder IPC contract with one call that passes a file path string across processes. A
 * client turns an IBinder into the interface through Stub.asInterface, which returns the local
 * object when the binder lives in the same process and otherwise wraps it in a Proxy. The Proxy
 * writes the interface token and the path into a Parcel and transacts. On the service side,
 * Stub.onTransact checks the token, reads the path back in the same order and calls
 * upgradeAndroidOS on the subclass.
 */
package com.cylalix.smartpos.tysystemupdate;

import android.os.IBinder;

/**
 * System Upgrade
 */
public interface IUpgradeService extends android.os.IInterface {
    /**
     * The call waits for the remote reply, and an exception written by the remote side is rethrown
     * from readException.
     */
    void upgradeAndroidOS(String filePath) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements com.cylalix.smartpos.tysystemupdate.IUpgradeService {
        /**
         * Serves both as the token written by Proxy and as the key that asInterface and
         * enforceInterface match against, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.cylalix.smartpos.tysystemupdate.IUpgradeService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.cylalix.smartpos.tysystemupdate.IUpgradeService interface,
         * generating a proxy if needed.
         */
        public static com.cylalix.smartpos.tysystemupdate.IUpgradeService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.cylalix.smartpos.tysystemupdate.IUpgradeService))) {
                return ((com.cylalix.smartpos.tysystemupdate.IUpgradeService) iin);
            }
            return new com.cylalix.smartpos.tysystemupdate.IUpgradeService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_upgradeAndroidOS: {
                    // Throws if the parcel carries another interface token, before any argument is
                    // read.
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    this.upgradeAndroidOS(_arg0);
                    // Writes the success header that the Proxy's readException expects.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUpgradeService {
            /**
             * Shared by every Proxy and consulted only when transact reports that the code was not
             * handled.
             */
            public static IUpgradeService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void upgradeAndroidOS(String fileFullPath) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileFullPath);
                    // transact returns false when the remote side does not handle the code; a
                    // default set through setDefaultImpl then serves the call locally.
                    boolean _status = mRemote.transact(TRANSACTION_upgradeAndroidOS, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().upgradeAndroidOS(fileFullPath);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_upgradeAndroidOS = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Once a default is stored, any further call throws; passing null first returns false and
         * stores nothing.
         */
        public static boolean setDefaultImpl(IUpgradeService impl) {
            if (IUpgradeService.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IUpgradeService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IUpgradeService getDefaultImpl() {
            return IUpgradeService.Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder returns null.
     */
    class Default implements com.cylalix.smartpos.tysystemupdate.IUpgradeService {
        @Override
        public void upgradeAndroidOS(String fileFullPath) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
