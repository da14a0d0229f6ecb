// Stand-in for the paired Bluetooth reader's RFCOMM socket: once the app closes it, the reader takes the next connection.
package com.zenvitra.realname.host;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ReaderSocket extends ShadowBluetoothSocket {
    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (Page.btReader == null) return;
        // Robolectric hands every device the same socket: a new one for the next connection
        ShadowBluetoothDevice.reset();
        try {
            Page.plugBluetoothReader(Page.btReader);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
