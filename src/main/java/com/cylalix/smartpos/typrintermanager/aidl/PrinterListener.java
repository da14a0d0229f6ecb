/*
 * Defines a callback channel through which printer events (out of paper, job start, job end,
 * error) are sent across processes to a listener. The receiving side extends Stub, and the
 * notifying side gets a Proxy by passing the listener's IBinder to Stub.asInterface. Each Proxy
 * method writes the interface token and, for three of the four events, a string, then calls
 * transact under its own code from 1001 to 1004. Stub.onTransact checks the token and routes the
 * code to the matching callback. Calls are two-way and wait for the listener to return, and a
 * default implementation that can be set only once answers codes the remote binder does not
 * handle.
 */
package com.cylalix.smartpos.typrintermanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrinterListener extends IInterface {
    void onPrinterOutOfPaper() throws RemoteException;

    void onPrinterStart(String serviceName) throws RemoteException;

    void onPrinterEnd(String serviceName) throws RemoteException;

    void onPrinterError(String msg) throws RemoteException;

    public static abstract class Stub extends Binder implements PrinterListener {
        /**
         * Codes begin at 1001 rather than 1; Proxy and onTransact must use the same value for each
         * event, or callbacks would reach the wrong method.
         */
        static final int TRANSACTION_onPrinterOutOfPaper = 1001;

        static final int TRANSACTION_onPrinterStart = 1002;

        static final int TRANSACTION_onPrinterEnd = 1003;

        static final int TRANSACTION_onPrinterError = 1004;

        /**
         * Used as the interface token and the lookup key in asInterface; every copy of the literal
         * in this file must stay equal to it.
         */
        private static final String DESCRIPTOR = "com.cylalix.smartpos.typrintermanager.aidl.PrinterListener";

        /**
         * Attaching the descriptor lets a same-process asInterface call return this object without
         * going through a Parcel.
         */
        public Stub() { attachInterface(this, "com.cylalix.smartpos.typrintermanager.aidl.PrinterListener"); }

        public static PrinterListener asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
            // A local match is returned as is; otherwise a new Proxy is created on each call, so
            // two calls with the same binder yield distinct wrappers.
            if (iInterface != null && iInterface instanceof PrinterListener)
                return (PrinterListener)iInterface;
            return new Proxy(binder);
        }

        public IBinder asBinder() { return this; }

        /**
         * The switch runs only for codes other than the descriptor query; that query skips it and
         * reaches the writeString after the switch, and unknown codes go to Binder's default
         * handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is INTERFACE_TRANSACTION: reply with the descriptor
            if (code != 1598968902)
                switch (code) {
                    default:
                        return super.onTransact(code, data, reply, flags);
                    case 1001:
                        // A token mismatch makes enforceInterface throw, so onPrinterOutOfPaper is
                        // never reached for a caller using another interface name.
                        data.enforceInterface("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
                        onPrinterOutOfPaper();
                        reply.writeNoException();
                        return true;
                    case 1002:
                        data.enforceInterface("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
                        // readString gives null when the sender wrote null, so implementations of
                        // onPrinterStart, onPrinterEnd and onPrinterError may receive null.
                        onPrinterStart(data.readString());
                        reply.writeNoException();
                        return true;
                    case 1003:
                        data.enforceInterface("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
                        onPrinterEnd(data.readString());
                        reply.writeNoException();
                        return true;
                    case 1004:
                        data.enforceInterface("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
                        onPrinterError(data.readString());
                        reply.writeNoException();
                        return true;
                }
            reply.writeString("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
            return true;
        }

        private static class Proxy implements PrinterListener {
            /**
             * One static slot for the whole process, shared by every listener Proxy and set only
             * through Stub.setDefaultImpl.
             */
            public static PrinterListener sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) { this.mRemote = remote; }

            public IBinder asBinder() { return this.mRemote; }

            public String getInterfaceDescriptor() { return "com.cylalix.smartpos.typrintermanager.aidl.PrinterListener"; }

            public void onPrinterOutOfPaper() throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
                    // Flags 0 makes the notifier wait until the listener's callback has finished
                    // and its reply has arrived.
                    boolean success = this.mRemote.transact(1001, parcel1, parcel2, 0);
                    // A false return means the remote binder did not handle code 1001; the
                    // installed default then receives the event locally and the reply is not read.
                    if (!success && PrinterListener.Stub.getDefaultImpl() != null) {
                        PrinterListener.Stub.getDefaultImpl().onPrinterOutOfPaper();
                        return;
                    }
                    // Rethrows any exception the listener side wrote into the reply, so a failure
                    // in the callback reaches the notifier.
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public void onPrinterStart(String serviceName) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
                    // The string is the only argument and is read back with a single readString in
                    // onTransact, so both sides must keep this one-field layout.
                    parcel1.writeString(serviceName);
                    boolean success = this.mRemote.transact(1002, parcel1, parcel2, 0);
                    if (!success && PrinterListener.Stub.getDefaultImpl() != null) {
                        PrinterListener.Stub.getDefaultImpl().onPrinterStart(serviceName);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public void onPrinterEnd(String serviceName) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
                    parcel1.writeString(serviceName);
                    boolean success = this.mRemote.transact(1003, parcel1, parcel2, 0);
                    if (!success && PrinterListener.Stub.getDefaultImpl() != null) {
                        PrinterListener.Stub.getDefaultImpl().onPrinterEnd(serviceName);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public void onPrinterError(String msg) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.cylalix.smartpos.typrintermanager.aidl.PrinterListener");
                    parcel1.writeString(msg);
                    boolean success = this.mRemote.transact(1004, parcel1, parcel2, 0);
                    if (!success && PrinterListener.Stub.getDefaultImpl() != null) {
                        PrinterListener.Stub.getDefaultImpl().onPrinterError(msg);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }
        }

        /**
         * true means impl was stored and false means impl was null; after one successful call, any
         * further call throws IllegalStateException.
         */
        public static boolean setDefaultImpl(PrinterListener impl) {
            if (Proxy.sDefaultImpl == null) {
                if (impl != null) {
                    Proxy.sDefaultImpl = impl;
                    return true;
                }
                return false;
            } throw new IllegalStateException("setDefaultImpl() called twice");
        }

        public static PrinterListener getDefaultImpl() { return Proxy.sDefaultImpl; }
    }

    /**
     * Every callback ignores the event and asBinder returns null, so this class serves as a local
     * placeholder such as a value for setDefaultImpl.
     */
    class Default implements PrinterListener {
        @Override
        public void onPrinterOutOfPaper() throws RemoteException {

        }

        @Override
        public void onPrinterStart(String serviceName) throws RemoteException {

        }

        @Override
        public void onPrinterEnd(String serviceName) throws RemoteException {

        }

        @Override
        public void onPrinterError(String msg) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
