/*
 * Wraps a card-reading driver built on a Bluetooth transport, passing most calls straight through
 * and adding the reader-name step on connect, the retry count on each read and the power reading.
 * The inner transport keeps one RFCOMM socket, reports each state change to its listener and
 * assembles the reply stream into whole frames. connect must succeed before frame calls have a
 * socket; until then transCmd returns null.
 */
package com.renletro.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.renletro.cu.ApduCommand;
import com.renletro.icardreader.tools.ICCardType;

import java.io.IOException;
import java.io.InputStream;

/**
 * 蓝牙阅读器驱动: the ID-card reader driver (IdCardDriver) over a Bluetooth SPP link to the reader.
 */
public class ReaderDriver {

    /**
     * Copied into the driver at the start of every readCard, so a change takes effect on the next
     * read.
     */
    public int maxTryCount = 2;
    private final IdCardDriver driver;
    private final ReaderConfig config;

    public ReaderDriver(Context context, String imei, IdInfoListener idInfoListener, ReaderStateListener stateListener,
                        CardTransport transport, ReaderConfig config) {
        this.config = config;
        this.driver = new IdCardDriver(context, idInfoListener, stateListener, transport, config, new BluetoothReader());
    }

    /** Connects to the reader at {@code mac}; on success its name becomes the config's user name. */
    public int connect(String mac) {
        int result = driver.openReader(mac, 0);
        if (result == 0) {
            try {
                // A failed name read is only logged; connect still returns 0.
                config.setUserName(driver.getReaderName());
            } catch (IOException e) {
                Logger2.logWarn("ReaderDriver", "get reader name err");
            }
        }
        return result;
    }

    public void disconnect() {
        driver.close();
    }

    public int readCard(long timeoutMs) throws IOException {
        driver.maxRetry = maxTryCount;
        return driver.readWithTimeout(timeoutMs);
    }

    public ApduCommand transmitApdu(ApduCommand cmd) {
        return driver.sendCommand(cmd);
    }

    public byte[] transmitCard(byte[] apdu) throws IOException {
        return driver.transmitApdu(apdu);
    }

    public byte[] getAtr() throws IOException {
        return driver.powerOnOtg();
    }

    public void powerOff() throws IOException {
        driver.powerOffOtg();
    }

    public void setIccCardType(ICCardType type) {
        driver.setSlotType(type);
    }

    public String getReaderId() throws IOException {
        return driver.readCardId();
    }

    public String getHardwareVersion() throws IOException {
        return driver.getReaderSerial();
    }

    public String getSn() throws IOException {
        return driver.getReaderName();
    }

    /** 电量 (command 0xF4), scaled as the OTG reader does. */
    public double getPowerValue() throws IOException {
        // -12 is 0xF4, sent as both the command and the tail byte.
        ApduCommand pkg = driver.sendCommand(new ApduCommand().setCommand((byte) -12).setTailByte((byte) -12));
        if (pkg == null || pkg.getStatus() != 0) {
            throw new IOException("获取电量失败");
        }
        // The first two data bytes are millivolts; 4050 mV gives (4.05 - 3.4) / 1.3 = 0.5.
        return (DeviceHelper.parseVoltage(pkg.getData(), 0) - 3.400) / 1.3000000000000003;
    }

    public String getMsgIdInfo() {
        return driver.getSerialId();
    }

    public void setMsgIdInfo(String info) {
        driver.setSerialId(info);
    }

    public void setDecodeServerListener(IDecodeIDServerListener listener) {
        driver.setDecodeListener(listener);
    }

    /** Reader frames over an RFCOMM (SPP) socket: [cmd][status][len LE 2][data][tail], len + 5 bytes. */
    private static class BluetoothReader implements CardReader {
        private BluetoothSocket socket;
        private ReaderStateListener stateAdapter;
        private int state;

        private void setState(int state) {
            this.state = state;
            // Every state change, including the close after a failed open, reaches the listener
            // when one is set.
            if (stateAdapter != null) {
                stateAdapter.stateChanged(state);
            }
        }

        @Override
        public int open(String mac, int timeout) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Discovery is cancelled first, as an ongoing Bluetooth discovery slows a new
                // connection.
                adapter.cancelDiscovery();
                socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(IdCardDriver.SPP_UUID);
                socket.connect();
            } catch (Exception e) {
                Logger2.logWarn("ReaderDriver", "bluetooth connect fail: " + e.getMessage());
                // Closing after a failure clears the socket and reports state 0 before -1 is
                // returned.
                close();
                return -1;
            }
            // 3 is the connected state defined by CardReader.
            setState(3);
            return 0;
        }

        @Override
        public synchronized ApduCommand transCmd(ApduCommand cmd) {
            if (socket == null) {
                return null;
            }
            try {
                // The method is synchronized so one command's write and its reply read cannot
                // interleave with another thread's.
                socket.getOutputStream().write(cmd.getBytes());
                socket.getOutputStream().flush();
                InputStream in = socket.getInputStream();
                byte[] head = readFully(in, new byte[4], 0, 4);
                // The two length bytes are little-endian: header F4 00 02 00 gives len 2, a 7-byte
                // frame and 3 more bytes to read, 2 of data and the tail.
                int len = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
                byte[] frame = new byte[len + 5];
                System.arraycopy(head, 0, frame, 0, 4);
                readFully(in, frame, 4, len + 1);
                return new ApduCommand().parse(frame);
            } catch (Exception e) {
                // Any stream error or unparseable frame yields null without changing the state.
                Logger2.logWarn("ReaderDriver", "bluetooth transmit fail: " + e.getMessage());
                return null;
            }
        }

        private static byte[] readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
            // read may return fewer bytes than asked, so this loops until len bytes have arrived;
            // end of stream throws.
            for (int n; len > 0; off += n, len -= n) {
                n = in.read(buf, off, len);
                if (n < 0) {
                    throw new IOException("bluetooth stream closed");
                }
            }
            return buf;
        }

        @Override
        public int close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            // Errors from closing are dropped; the socket is cleared and state 0 reported even
            // when no socket was open.
            socket = null;
            setState(0);
            return 0;
        }

        @Override
        public int closeId() {
            return 0;
        }

        @Override
        public void setStateAdapter(ReaderStateListener listener) {
            this.stateAdapter = listener;
        }

        @Override
        public int state() {
            return state;
        }
    }
}
