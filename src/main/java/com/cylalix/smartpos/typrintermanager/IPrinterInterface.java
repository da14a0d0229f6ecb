/*
 * Defines a cross-process printer contract with three calls (print a receipt, switch debug output,
 * query printer status) and the Binder plumbing that carries them. A caller passes a service's
 * IBinder to Stub.asInterface, which returns the service object itself when it lives in the same
 * process and otherwise wraps the binder in Proxy. Proxy writes the interface token and the
 * arguments into a Parcel and calls transact with a transaction code. On the service side,
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the real
 * implementation and writes the result into the reply. A process-wide default implementation can
 * be installed once and receives calls that the remote binder does not handle.
 */
package com.cylalix.smartpos.typrintermanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.cylalix.smartpos.printerreceipt.PrinterResult;
import com.cylalix.smartpos.printerreceipt.ReceiptObject;

public interface IPrinterInterface extends IInterface {
    /**
     * May return null: the reply carries a presence flag, and a 0 flag comes back as null rather
     * than an empty result.
     */
    PrinterResult print(ReceiptObject receiptObject) throws RemoteException;

    void enableDebug(boolean debug) throws RemoteException;

    PrinterResult checkPrinterStatus() throws RemoteException;

    public static abstract class Stub extends Binder implements IPrinterInterface {
        /**
         * Both sides write and check this string as the interface token, and asInterface looks it
         * up, so it must stay identical in each place the literal is repeated below.
         */
        private static final String DESCRIPTOR = "com.cylalix.smartpos.typrintermanager.IPrinterInterface";

        /**
         * These codes must match the numbers that Proxy passes to transact and that onTransact
         * compares against; renumbering one side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_print = 1;

        static final int TRANSACTION_enableDebug = 2;

        static final int TRANSACTION_checkPrinterStatus = 3;

        /**
         * Registering this object under the descriptor is what lets queryLocalInterface in
         * asInterface find it when caller and service share a process.
         */
        public Stub() { attachInterface(this, "com.cylalix.smartpos.typrintermanager.IPrinterInterface"); }

        public static IPrinterInterface asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface("com.cylalix.smartpos.typrintermanager.IPrinterInterface");
            // Same process: the implementation is returned directly, so calls skip parceling and
            // arguments are not copied through a Parcel.
            if (iInterface != null && iInterface instanceof IPrinterInterface)
                return (IPrinterInterface)iInterface;
            return new Proxy(binder);
        }

        public IBinder asBinder() { return this; }

        /**
         * Dispatch runs through nested checks: code 1 falls through every branch to the print
         * handling at the bottom, 2 is enableDebug, 3 is checkPrinterStatus, and anything else
         * goes to the descriptor case or to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                boolean enabled;
                if (code != 2) {
                    if (code != 3) {
                        // 1598968902 is INTERFACE_TRANSACTION: reply with the descriptor
                        if (code != 1598968902)
                            return super.onTransact(code, data, reply, flags);
                        reply.writeString("com.cylalix.smartpos.typrintermanager.IPrinterInterface");
                        return true;
                    }
                    // enforceInterface throws a SecurityException when the caller's token is not
                    // this descriptor, before any argument is read.
                    data.enforceInterface("com.cylalix.smartpos.typrintermanager.IPrinterInterface");
                    PrinterResult printerResult = checkPrinterStatus();
                    reply.writeNoException();
                    if (printerResult != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, telling the parcelable that it
                        // is being written as a method result.
                        printerResult.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                data.enforceInterface("com.cylalix.smartpos.typrintermanager.IPrinterInterface");
                // Any nonzero int counts as true, matching Proxy, which writes 1 or 0.
                if (data.readInt() != 0) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                enableDebug(enabled);
                reply.writeNoException();
                return true;
            }
            data.enforceInterface("com.cylalix.smartpos.typrintermanager.IPrinterInterface");
            ReceiptObject receiptObject;
            // The leading int is a presence marker: 0 means the caller passed null, so print
            // receives null and no receipt body is read.
            if (data.readInt() != 0) {
                receiptObject = ReceiptObject.CREATOR.createFromParcel(data);
            } else {
                receiptObject = null;
            }
            PrinterResult printerResult = print(receiptObject);
            reply.writeNoException();
            if (printerResult != null) {
                reply.writeInt(1);
                printerResult.writeToParcel(reply, 1);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements IPrinterInterface {
            /**
             * Static, so one fallback is shared by every Proxy in the process; it is set only
             * through Stub.setDefaultImpl.
             */
            public static IPrinterInterface sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) { this.mRemote = remote; }

            public IBinder asBinder() { return this.mRemote; }

            public String getInterfaceDescriptor() { return "com.cylalix.smartpos.typrintermanager.IPrinterInterface"; }

            public PrinterResult print(ReceiptObject receiptObject) throws RemoteException {
                PrinterResult printerResult;
                // Parcels come from a shared pool, and the finally block returns both on every
                // path, including thrown exceptions.
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.cylalix.smartpos.typrintermanager.IPrinterInterface");
                    if (receiptObject != null) {
                        parcel1.writeInt(1);
                        receiptObject.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    // Flags 0 makes this a blocking two-way call that waits for the service's
                    // reply.
                    boolean success = this.mRemote.transact(1, parcel1, parcel2, 0);
                    // transact returns false when the remote side does not handle code 1; with a
                    // default implementation installed, the call is answered locally and the reply
                    // parcel is left unread.
                    if (!success && IPrinterInterface.Stub.getDefaultImpl() != null)
                        return IPrinterInterface.Stub.getDefaultImpl().print(receiptObject);
                    // Rethrows any exception the service wrote into the reply, so it must come
                    // before the result is read.
                    parcel2.readException();
                    if (parcel2.readInt() != 0) {
                        printerResult = PrinterResult.CREATOR.createFromParcel(parcel2);
                    } else {
                        printerResult = null;
                    }
                    return printerResult;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public void enableDebug(boolean debug) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.cylalix.smartpos.typrintermanager.IPrinterInterface");
                    parcel1.writeInt(debug ? 1 : 0);
                    boolean success = this.mRemote.transact(2, parcel1, parcel2, 0);
                    if (!success && IPrinterInterface.Stub.getDefaultImpl() != null) {
                        IPrinterInterface.Stub.getDefaultImpl().enableDebug(debug);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public PrinterResult checkPrinterStatus() throws RemoteException {
                PrinterResult printerResult;
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.cylalix.smartpos.typrintermanager.IPrinterInterface");
                    boolean success = this.mRemote.transact(3, parcel1, parcel2, 0);
                    if (!success && IPrinterInterface.Stub.getDefaultImpl() != null)
                        return IPrinterInterface.Stub.getDefaultImpl().checkPrinterStatus();
                    parcel2.readException();
                    if (parcel2.readInt() != 0) {
                        printerResult = PrinterResult.CREATOR.createFromParcel(parcel2);
                    } else {
                        printerResult = null;
                    }
                    return printerResult;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }
        }

        /**
         * Returns true once an implementation is stored and false for null; calling it again after
         * a successful call throws instead of replacing the first one.
         */
        public static boolean setDefaultImpl(IPrinterInterface impl) {
            if (Proxy.sDefaultImpl == null) {
                if (impl != null) {
                    Proxy.sDefaultImpl = impl;
                    return true;
                }
                return false;
            } throw new IllegalStateException("setDefaultImpl() called twice");
        }

        public static IPrinterInterface getDefaultImpl() { return Proxy.sDefaultImpl; }
    }

    /**
     * No-op fallback: both result methods return null and asBinder returns null, so it suits use
     * with setDefaultImpl rather than being passed across processes.
     */
    class Default implements IPrinterInterface {

        @Override
        public PrinterResult print(ReceiptObject receiptObject) throws RemoteException {
            return null;
        }

        @Override
        public void enableDebug(boolean debug) throws RemoteException {

        }

        @Override
        public PrinterResult checkPrinterStatus() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
