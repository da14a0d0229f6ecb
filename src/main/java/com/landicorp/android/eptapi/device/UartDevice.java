package com.landicorp.android.eptapi.device;

import android.text.TextUtils;

import com.landicorp.android.eptapi.dock.BTDocker;
import com.landicorp.android.eptapi.dock.DockPort;
import com.landicorp.android.eptapi.dock.WifiDocker;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Map;

/**
 * Access to UART device.
 */
public class UartDevice {

	public static final int ERROR_NONE = 0;

	/**
	 * Data bit.
	 */
	public enum DataBit {
		DBS_7(7), DBS_8(8);

		private int value;

		private DataBit(int value) {
			this.value = value;
		}
	}

	/**
	 * Parity bit.
	 */
	public enum Parity {
		EVEN('E'), ODD('O'), NONE('N');

		private char value;

		private Parity(char value) {
			this.value = value;
		}
	}

	/**
	 * Baud rate.
	 */
	public enum BaudRate {
		/**
		 * Each rate is sent as a device code, not as bits per second. The codes are not in rate
		 * order, e.g. BPS_38400 is 0x0A, after BPS_115200's 0x09.
		 */
		BPS_1200(0x01), BPS_2400(0x02), BPS_4800(0x03), BPS_9600(0x04), BPS_19200(
				0x07), BPS_57600(0x08), BPS_115200(0x09), BPS_38400(0x0A);

		private int value;

		private BaudRate(int value) {
			this.value = value;
		}
	}

	private static interface IoChannel {
		int close();

		int open(int baudrate, int parity, int databit);

		int read(byte[] buffer, int timeout);

		int read(byte[] buffer, int offset, int length, int timeout);

		int write(byte[] buffer, int len);

		boolean isRxEmpty();

		boolean clearRxBuffer();
	}

	/**
	 * Adapts a Wi-Fi or Bluetooth dock port to IoChannel. A nonzero port status becomes -1, as the
	 * serial path reports errors.
	 */
	private static class DockChannel implements IoChannel {
		private DockPort port;

		private DockChannel(DockPort port) {
			this.port = port;
		}

		static DockChannel create(Channel channel, String logicName) {
			DockPort port = channel == Channel.WIFI ? WifiDocker.getInstance()
					.getDockPort(logicName) : BTDocker.getInstance()
					.getDockPort(logicName);
			return new DockChannel(port);
		}

		public int close() {
			return this.port.close();
		}

		public int open(int baudrate, int parity, int databit) {
			return this.port.open(baudrate, databit, parity);
		}

		public int read(byte[] buffer, int timeout) {
			BytesBuffer data = new BytesBuffer();

			// The port fills a fresh buffer. At most buffer.length bytes are copied back, and the
			// count copied is returned.
			if (this.port.read(buffer.length, data, timeout) != 0) {
				return -1;
			}

			int len = Math.min(data.getData().length, buffer.length);
			System.arraycopy(data.getData(), 0, buffer, 0, len);

			return len;
		}

		public int read(byte[] buffer, int offset, int length, int timeout) {
			BytesBuffer data = new BytesBuffer();
			if (this.port.read(length, data, timeout) != 0) {
				return -1;
			}
			// The copy starts at offset. Bytes past length are dropped. The caller must ensure
			// offset + length fits in buffer, or arraycopy throws.
			int len = Math.min(data.getData().length, length);
			System.arraycopy(data.getData(), 0, buffer, offset, len);
			return len;
		}

		/**
		 * The second argument is a length, passed to the port as is. On success the full array
		 * length is reported, not that argument.
		 */
		public int write(byte[] data, int length) {
			return this.port.write(data, length) == 0 ? data.length : -1;
		}

		public boolean isRxEmpty() {
			return this.port.isBufferEmpty();
		}

		public boolean clearRxBuffer() {
			return this.port.clearBuffer() == 0;
		}
	}

	private static class SerialChannel implements IoChannel {
		private SerialPort serialPort;

		private SerialChannel(String name) {
			this.serialPort = new SerialPort(name);
		}

		static SerialChannel create(String name) {
			return new SerialChannel(name);
		}

		public int close() {
			return this.serialPort.close();
		}

		/**
		 * The port is opened and then configured. If the open fails, init is not attempted and the
		 * open error code is returned.
		 */
		public int open(int baudrate, int parity, int databit) {
			int openResult = this.serialPort.open();
			if (openResult != 0) {
				return openResult;
			}
			return this.serialPort.init(baudrate, parity, databit);
		}

		public int read(byte[] buffer, int timeout) {
			return this.serialPort.read(buffer, timeout);
		}

		public int read(byte[] buffer, int offset, int length, int timeout) {
			return this.serialPort.read(buffer, offset, length, timeout);
		}

		public int write(byte[] data, int length) {
			return this.serialPort.write(data, length);
		}

		public boolean isRxEmpty() {
			return this.serialPort.isBufferEmpty(true);
		}

		public boolean clearRxBuffer() {
			return this.serialPort.clearInputBuffer() == 0;
		}
	}

	/**
	 * One UartDevice per name passed in. A null and an empty name are cached under separate keys,
	 * yet both open the default port.
	 */
	private static final Map<String, UartDevice> INSTANCES = new HashMap<String, UartDevice>();

	private String deviceName;

	private IoChannel ioChannel;

	public static final String DEVICE_NAME = "USB_CDC_ACM";

	public static UartDevice getInstance(String deviceName) {
		synchronized (INSTANCES) {
			if (INSTANCES.containsKey(deviceName)) {
				return INSTANCES.get(deviceName);
			}

			UartDevice device = new UartDevice(deviceName);
			INSTANCES.put(deviceName, device);

			return device;
		}
	}

	private UartDevice(String deviceName) {
		// A null or empty name falls back to the default device name.
		this.deviceName = TextUtils.isEmpty(deviceName) ? DEVICE_NAME
				: deviceName;
		// Every new device starts on the wired serial channel. Call init to switch it to a dock
		// over Bluetooth or Wi-Fi.
		init(Channel.WIRED);
	}

	/**
	 * Clears RX buffer.
	 * 
	 * @return whether the function succeeds.
	 */
	public boolean clearRxBuffer() {
		return this.ioChannel.clearRxBuffer();
	}

	/**
	 * Closes the UART.
	 * 
	 * @return result code.
	 */
	public int close() {
		return this.ioChannel.close();
	}

	/**
	 * Initialize the device with specified channel.
	 */
	public void init(Channel channel) {
		Precondition.checkNotNull(channel);

		switch (channel) {
		case WIRED:
			this.ioChannel = SerialChannel.create(this.deviceName);

			break;
		case BT:
		case WIFI:
			this.ioChannel = DockChannel.create(channel, this.deviceName);

			break;
		default:
			this.ioChannel = SerialChannel.create(this.deviceName);
		}
	}

	/**
	 * Returns whether the rx buffer is empty.
	 * 
	 * @return whether the rx buffer is empty.
	 */
	public boolean isRxEmpty() {
		return this.ioChannel.isRxEmpty();
	}

	/**
	 * Opens the UART port and inits UART parameters.
	 * 
	 * @param baudrate
	 *            baud rate.
	 * @param parity
	 *            the parity bit.
	 * @param databit
	 *            the data bit.
	 * @return <br/>
	 *         0: open succeed<br/>
	 *         other： error code<br/>
	 */
	public int open(BaudRate baudrate, Parity parity, DataBit databit) {
		Precondition.checkNotNull(baudrate);
		Precondition.checkNotNull(parity);
		Precondition.checkNotNull(databit);

		// The enum's device code, parity letter and bit count are passed on as plain ints. The
		// parity char widens to its character code.
		return this.ioChannel.open(baudrate.value, parity.value, databit.value);
	}

	/**
	 * Reads from the UART.
	 * 
	 * @param buffer
	 *            destination.
	 * @param timeoutMS
	 *            max time to wait.
	 * @return <br/>
	 *         >0：the number of data read <br/>
	 *         -1：error operation<br/>
	 */
	public int read(byte[] buffer, int timeoutMS) {
		Precondition.checkNotNull(buffer);
		Precondition.checkArgument(timeoutMS >= 0);

		return this.ioChannel.read(buffer, timeoutMS);
	}

	/**
	 * Reads from the UART.
	 * 
	 * @param buffer
	 *            destination.
	 * @param offset
	 *            the stating pointer to store data.
	 * @param length
	 *            the max lenth to read.
	 * @param timeoutMS
	 *            max time to wait.
	 * @return <br/>
	 *         number of data read<br/>
	 *         -1：error operation<br/>
	 */
	public int read(byte[] buffer, int offset, int length, int timeoutMS) {
		Precondition.checkNotNull(buffer);
		// Only signs are checked. Whether offset + length fits the buffer is left to the channel.
		Precondition.checkArgument((offset >= 0) && (length >= 0));
		Precondition.checkArgument(timeoutMS >= 0);

		return this.ioChannel.read(buffer, offset, length, timeoutMS);
	}

	/**
	 * Writes to the UART.
	 * 
	 * @param data
	 *            data to written.
	 * @param length
	 *            desirable length to send.
	 * @return <br/>
	 *         number of data written<br/>
	 *         -1：error operation<br/>
	 */
	public int write(byte[] data, int length) {
		Precondition.checkNotNull(data);
		// length is not checked against data.length here.
		Precondition.checkArgument(length >= 0);

		return this.ioChannel.write(data, length);
	}
}
