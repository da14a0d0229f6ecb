// Stand-in for the native library libserialPortReader (SerialPortReader's native methods): a Robolectric
// shadow whose transmitAPDU sends the frame through the serial port and returns the module's answer.
package com.renletro.sim;

import com.garsavan.uartlib.SerialPort;
import com.renletro.reader.serialport.SerialPortReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SerialPortReader.class, isInAndroidSdk = false)
public class ShadowSerialPortReader {

    @Implementation
    protected byte[] transmitAPDU(SerialPort port, byte[] frame) {
        return port == null ? null : port.sendCmd(frame);
    }
}
