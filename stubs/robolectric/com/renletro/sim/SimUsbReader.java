// Stand-in for plugging the USB-OTG ID-card reader into the phone: adds a HID device (VID 8213, PID 8, one
// interface with interrupt IN and OUT endpoints) to Robolectric's UsbManager, answered by SimReader.
package com.renletro.sim;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;

public class SimUsbReader {

    /** Plugs the reader in, with the USB permission granted, and returns the simulated reader. */
    public static SimReader plugIn(Context context) {
        UsbInterface hid = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
        config.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 8213, 8, 0, 0, 0, "SR", "ID reader", "1.0",
                new UsbConfiguration[]{config}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        });
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(device, true);
        ShadowUsbReaderConnection.device = new SimReader();
        return ShadowUsbReaderConnection.device;
    }
}
