// Stand-in for the native library libSrSerialPort (SerialPort.open/close): a Robolectric shadow that opens the
// serial device file (the simulated module's pty, see SimSerialModule) instead of the JNI code.
package com.renletro.sim;

import com.garsavan.uartlib.SerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = SerialPort.class, isInAndroidSdk = false)
public class ShadowSrSerialPort {
    private static final Map<FileDescriptor, RandomAccessFile> OPEN = new ConcurrentHashMap<>();

    @RealObject
    private SerialPort realPort;

    @Implementation
    protected static FileDescriptor open(String path, int baudrate, int flags) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            OPEN.put(file.getFD(), file);
            return file.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void close() {
        FileDescriptor fd = ReflectionHelpers.getField(realPort, "mFd");
        RandomAccessFile file = fd == null ? null : OPEN.remove(fd);
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // already closed with its streams
            }
        }
    }
}
