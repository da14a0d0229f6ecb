// Stand-in for the USB-OTG reader's HID transfers: a Robolectric shadow of UsbDeviceConnection whose bulk
// transfers carry 64-byte chunks of reader frames to SimReader and its answers back.
package com.renletro.sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbReaderConnection extends ShadowUsbDeviceConnection {
    /** The reader plugged in; SimUsbReader.plugIn sets it. */
    static SimReader device;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final ArrayDeque<byte[]> IN = new ArrayDeque<>();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The timeout is ignored here: an IN transfer with no queued chunk returns -1 at once,
        // where Android's bulkTransfer waits up to the timeout for data, and an OUT transfer
        // always reports the whole length as sent.
        synchronized (IN) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                OUT.write(buffer, 0, length);
                byte[] b = OUT.toByteArray();
                int total = (b[2] & 0xff) + ((b[3] & 0xff) << 8) + 5;
                if (b.length >= total) {
                    OUT.reset();
                    byte[] frame = new byte[total];
                    System.arraycopy(b, 0, frame, 0, total);
                    byte[] reply = device.process(frame);
                    for (int off = 0; reply != null && off < reply.length; off += 64) {
                        byte[] chunk = new byte[64];
                        System.arraycopy(reply, off, chunk, 0, Math.min(64, reply.length - off));
                        IN.add(chunk);
                    }
                }
                return length;
            }
            byte[] chunk = IN.poll();
            if (chunk == null) {
                return -1;
            }
            System.arraycopy(chunk, 0, buffer, 0, Math.min(length, 64));
            return Math.min(length, 64);
        }
    }
}
