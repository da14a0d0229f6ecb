/*
 * Talks to an ID-card module over a serial port, with the card protocol done by the native library
 * loaded in the static block. open() builds a SerialPort for path and baudrate and marks the
 * reader connected, close() releases it, and setState reports 3 or 0 to the listener. findMyMoudle
 * locates the module by sending a probe command, first on the path saved in preferences and then
 * on each /dev/ttyS* node, and saves the first path that answers. The wrappers transCmd, openId,
 * authId and readInfo hand mSerialPort to their native counterparts and parse replies of at least
 * 7 bytes into an ApduCommand, so a successful open must come first.
 */
package com.renletro.reader.serialport;

import android.content.Context;
import android.nfc.tech.NfcB;

import com.renletro.cu.ApduCommand;
import com.renletro.reader.CardReader;
import com.renletro.reader.Logger2;
import com.renletro.reader.PrefUtil;
import com.renletro.reader.ReaderStateListener;
import com.renletro.reader.StringUtil2;
import com.renletro.cv.ByteUtil;
import com.garsavan.uartlib.SerialPort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SerialPortReader implements CardReader {
	static {
		// A missing library makes loading this class fail, so the native methods below are bound
		// before any instance exists.
		System.loadLibrary("serialPortReader");
	}

	private static final String TAG = "SerialPortReader";
	private SerialPort mSerialPort = null;
	/**
	 * Default device and speed; open replaces them with any non-empty path it is given.
	 */
	private String path = "/dev/ttyS1";
	private int baudrate = 115200;
	/**
	 * Last value passed to setState: 3 after open, 0 after close.
	 */
	private int state;
	private boolean haveSRMoudle = false;
	/**
	 * Guards open and close: open builds no second SerialPort while this is true, and close only
	 * closes the port when it is true.
	 */
	private boolean isConnected = false;
	private ReaderStateListener stateAdapter;

	@Override
	public int closeId() {
		return 0;
	}

	private void setState(int state) {
		this.state = state;
		// The listener is optional; the state is stored either way.
		if (stateAdapter != null)
			stateAdapter.stateChanged(state);
	}

	@Override
	public void setStateAdapter(ReaderStateListener stateAdapter) {
		this.stateAdapter = stateAdapter;
	}

	@Override
	public int state() {
		return state;
	}

	public boolean isHaveSRMoudle() {
		return haveSRMoudle;
	}

	public int getResultCode() {
		return getFailCode();
	}

	/**
	 * This one-argument form does nothing and returns 0; ports are opened through open(String,
	 * int).
	 */
	public int open(String path) {
		return 0;
	}

	public boolean findMyMoudle(Context context) {
		// Probe command with command and tail byte 0x43; a reply longer than 7 bytes counts as a
		// module found.
		ApduCommand apduCommand = new ApduCommand().setCommand((byte) 0x43).setTailByte((byte) 0x43);
		String portPath = PrefUtil.getString(context, "serialport_path");
		// A saved port path is tried first. When it fails the probe it is closed, and the scan
		// decides whether a module is there.
		if (!StringUtil2.isEmpty(portPath)) {
			path = portPath;
			haveSRMoudle = true;
			isConnected = open(portPath, baudrate) == 0;
			if (isConnected) {
				ApduCommand result = transCmd(apduCommand);
				if (result != null && result.getBytes().length > 7) {
					return true;
				}
			}
			haveSRMoudle = false;
			close();
		}
		List<String> list = getSerialPortDevice();
		if (list != null && !list.isEmpty()) {// 遍历串口设备路径
			Logger2.i(TAG, "have serial dev");
			for (String devicePath : list) {// open 测试是否有ID模块
				// open returns at once if isConnected is already true.
				if (open(devicePath, baudrate) != 0) {
					continue;
				}
				ApduCommand result = transCmd(apduCommand);
				if (result != null && result.getBytes().length > 7) {
					Logger2.i(TAG, "found id moudle : " + devicePath);
					PrefUtil.putString(context, "serialport_path", devicePath);
					path = devicePath;
					haveSRMoudle = true;
					isConnected = true;
					break;
				}
				isConnected = false;
				// A port that opened but failed the probe is closed directly, without setState, so
				// state stays 3 while the next path is tried.
				mSerialPort.closeSerialPort();
			}
		}
		// False when no saved path works and no /dev/ttyS* node answers; true leaves the port open
		// with state 3.
		return haveSRMoudle;
	}

	public List<String> getSerialPortDevice() {
		File dev = new File("/dev/");
		File[] files = dev.listFiles();
		List<String> list = new ArrayList<String>();
		if (files != null && files.length > 0) {
			for (File file : files) {
				// Only non-directory entries whose name begins with ttyS are kept; a /dev that
				// cannot be listed gives an empty list, not null.
				if (!file.isDirectory() && new File(file.getAbsolutePath()).getName().startsWith("ttyS"))  {
					Logger2.i(TAG, "Find Serial Dev Path:" + new File(file.getAbsolutePath()).getName());
					list.add("/dev/" + new File(file.getAbsolutePath()).getName());
				}
			}
		}
		return list;
	}

	public ApduCommand transCmd(int cmd, byte[] data) {
		ApduCommand apdu = new ApduCommand();
		try {
			// The int command is cut to its low byte; e.g. 0x143 is sent as 0x43.
			apdu.setCommand((byte) cmd);
			apdu.setData(data);
			return transCmd(apdu);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public ApduCommand transCmd(ApduCommand apdu) {
		try {
			byte[] req = apdu.getBytes();
			Logger2.v(TAG, "transmitAPDU:" + ByteUtil.toHexString(req, 0, 0, req.length));
			byte[] response = transmitAPDU(mSerialPort, apdu.getBytes());
			// A null reply or one shorter than 7 bytes counts as no answer and gives null; e.g. a
			// 6-byte reply is dropped.
			if (response != null && response.length >= 7) {
				Logger2.v(TAG, "result:" + ByteUtil.toHexString(response, 0, 0, response.length));
				ApduCommand result = new ApduCommand();
				result.parse(response);
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ApduCommand openId() {
		try {
			ApduCommand result = new ApduCommand();
			byte[] response = openId(mSerialPort);
			Logger2.v(TAG, ByteUtil.toHexString(response, 0, 0, response.length));
			if (response != null && response.length >= 7) {
				result.parse(response);
				Logger2.e(TAG, ByteUtil.toHexString(response, 0, 0, response.length));
			}
			// A reply shorter than 7 bytes still returns an empty, unparsed ApduCommand; only an
			// exception gives null.
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * ApduCommand result = authId(ApduCommand apdu)
	 */
	public ApduCommand authId(ApduCommand apdu) {
		try {
			ApduCommand result = new ApduCommand();
			byte[] response = authId(mSerialPort, apdu.getBytes());
			// Same rule as openId: a short reply gives an unparsed ApduCommand, not null.
			if (response != null && response.length >= 7) {
				result.parse(response);
				Logger2.e(TAG, ByteUtil.toHexString(response, 0, 0, response.length));
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * ApduCommand result = readInfo(ApduCommand apdu)
	 */
	public ApduCommand readInfo(ApduCommand apdu) {
		try {
			ApduCommand result = new ApduCommand();
			byte[] response = readInfo(mSerialPort, apdu.getBytes());
			if (response != null && response.length >= 7) {
				result.parse(response);
				Logger2.e(TAG, ByteUtil.toHexString(response, 0, 0, response.length));
			}
			return result;
		} catch (Exception e) {
			// Here the exception is passed to the logger rather than printed.
			Logger2.v(TAG, "readInfo err", e);
			return null;
		}
	}

	public native int getFailCode();

	public native int getRegisterNo(Context context);

	public native void setServer(byte[] ip, int port);

	/**
	 * Native calls take the SerialPort object itself, so mSerialPort must come from a successful
	 * open.
	 */
	public native byte[] transmitAPDU(SerialPort mSerialPort, byte[] indata);

	public native byte[] openId(SerialPort mSerialPort);

	public native byte[] nfcSend(Context context, NfcB mcrfReader);

	public native byte[] cardPowerOn(SerialPort mSerialPort);

	public native byte[] cardPowerOff(SerialPort mSerialPort);

	public native byte[] authId(SerialPort mSerialPort, byte[] indata);

	public native byte[] readInfo(SerialPort mSerialPort, byte[] indata);

	@Override
	public int open(String portPath, int baudrate) {
		// While connected the arguments are ignored and the current port is kept, yet state is
		// still set to 3 and 0 is returned.
		if (!isConnected) {
			try {
				// An empty portPath keeps the previous path and baudrate, so open with an empty
				// path reopens the last port at the last speed.
				if (!StringUtil2.isEmpty(portPath)) {
					Logger2.i(TAG, portPath + " - " + baudrate);
					this.path = portPath;
					this.baudrate = baudrate;
				}
				// The third argument 0 is passed as-is to SerialPort; a failure leaves isConnected
				// false and returns -1 without setState.
				mSerialPort = new SerialPort(new File(path), this.baudrate, 0);
			} catch (Exception e) {
				Logger2.e(TAG, "open fail");
				return -1;
			}
		}
		isConnected = true;
		setState(3);
		return 0;
	}

	@Override
	public int close() {
		// The open serial port is closed; open() makes a new one.
		if (isConnected) {
			mSerialPort.closeSerialPort();
		}
		// The flag and state are reset even when no port was open, so close can be called twice.
		isConnected = false;
		setState(0);
		return 0;
	}

	public int resetId() {
		// Like closeId, this returns 0 without any device action.
		return 0;
	}
}
