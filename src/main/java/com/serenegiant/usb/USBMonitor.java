/*
 * register installs one receiver for the permission reply and for attach and detach broadcasts,
 * and unregister removes it. mRegistered makes repeated calls to either one do nothing.
 * getDeviceList passes UsbManager's attached devices through the filter list. requestPermission
 * either opens the device at once or sends a permission request, whose reply comes back to the
 * receiver, which then opens the device. A successful open reaches onConnect with a new
 * UsbControlBlock, and a refusal or failed open reaches onCancel.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches USB host devices: lists the attached devices that pass the filters, asks for permission and opens
 * them, and reports attach/detach/connect/cancel to the listener.
 */
public final class USBMonitor {
    private static final String TAG = "USBMonitor";
    /**
     * Action of the PendingIntent that carries the user's permission answer back to mReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device. */
    public static final class UsbControlBlock {
        /**
         * Set to null by close, so a second close does nothing and getConnection then returns
         * null.
         */
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDeviceConnection connection) {
            mConnection = connection;
        }

        public UsbDeviceConnection getConnection() {
            return mConnection;
        }

        /**
         * Closing releases the opened UsbDeviceConnection; the block gives no way to reopen it.
         */
        public void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    /**
     * An empty list means getDeviceList returns every attached device.
     */
    private final List<DeviceFilter> mDeviceFilters = new ArrayList<>();
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a device extra is ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // hasPermission is also checked, so the device still opens if the granted extra is
                // missing but permission exists.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || mUsbManager.hasPermission(device)) {
                    processConnect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                mListener.onDetach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        mDeviceFilters.clear();
        // The list is replaced, not merged, and a null argument leaves it empty.
        if (filters != null) mDeviceFilters.addAll(filters);
    }

    public List<DeviceFilter> getDeviceFilter() {
        // Returns the live list itself, so a caller that changes it changes what getDeviceList
        // matches.
        return mDeviceFilters;
    }

    public synchronized boolean isRegistered() {
        return mRegistered;
    }

    public synchronized void register() {
        if (mRegistered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the export flag can be given; RECEIVER_EXPORTED lets broadcasts sent
            // from outside the app, such as the system's USB ones, reach the receiver.
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mRegistered = true;
    }

    public synchronized void unregister() {
        // Without this guard, unregisterReceiver would throw IllegalArgumentException for a
        // receiver that is not registered.
        if (!mRegistered) return;
        mContext.unregisterReceiver(mReceiver);
        mRegistered = false;
    }

    /** The attached devices that match one of the filters (all of them when there is no filter). */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> result = new ArrayList<>();
        if (mUsbManager == null) return result;
        // Each device is added at most once, at the first filter it matches.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (mDeviceFilters.isEmpty()) {
                result.add(device);
                continue;
            }
            for (DeviceFilter filter : mDeviceFilters) {
                if (filter.matches(device)) {
                    result.add(device);
                    break;
                }
            }
        }
        return result;
    }

    /** Opens the device at once when permitted, else asks the user; the result goes to the listener. */
    public void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            processConnect(device);
            return;
        }
        // From API 31 a PendingIntent needs an explicit mutability flag. Mutable lets the system
        // add the device and granted extras to the broadcast.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // setPackage keeps the permission broadcast inside this app.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        // The same request code 0 and an equal intent are used each time, so repeated requests
        // share one PendingIntent.
        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
    }

    private void processConnect(UsbDevice device) {
        // openDevice returns null on failure, which is reported as a cancel rather than a connect.
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null) {
            Log.w(TAG, "openDevice failed " + device.getDeviceName());
            mListener.onCancel(device);
            return;
        }
        // The listener receives a new control block and is responsible for closing it. createNew
        // is true on this path.
        mListener.onConnect(device, new UsbControlBlock(connection), true);
    }
}
