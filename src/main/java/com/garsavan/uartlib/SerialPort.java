/*
 * Opens a serial device through a native library and runs one request/response exchange at a time
 * over it. sendCmd writes a command, wakes a background reader thread and polls until that thread
 * has collected a complete frame or about 2400 ms pass. The reader waits on lockObject between
 * exchanges, and a frame counts as complete once its total length equals the little-endian 16-bit
 * body size in bytes 2 and 3 plus 5. closeSerialPort stops the thread and releases the streams and
 * native descriptor.
 */
package com.garsavan.uartlib;

import com.renletro.cv.ByteUtil;
import com.renletro.da.HexDump;
import com.renletro.reader.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private static final String TAG = "SerialPort";
	private FileDescriptor mFd;

	private FileInputStream mFileInputStream;

	private FileOutputStream mFileOutputStream;
	ByteArrayOutputStream outputStream;
	/**
	 * Set by the reader thread and polled by sendCmd; volatile so the poll sees the change.
	 */
	volatile boolean isRecived = false;
	boolean isWorking = false;

	/**
	 * Throws IOException when the native open returns no descriptor, and SecurityException when
	 * read/write access cannot be obtained.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (openSerialPort(device, baudrate, flags) != 0) {
			throw new IOException();
		}
	}

	File mSerialPortFile = null;
	int mBaudrate = 115200;

	// JNI
	private native static FileDescriptor open(String path, int baudrate, int flags);
	private native void close();
	static {
		System.loadLibrary("SrSerialPort");
	}

	private int openSerialPort(File device, int baudrate, int flags) {
		/* Check access permission */
		if (!device.canRead() || !device.canWrite()) {
			try {
				/* Missing read/write permission, trying to chmod the file */
				Process su;
				su = Runtime.getRuntime().exec("/system/bin/su");
				String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
						+ "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				if (su.waitFor() != 0 || !device.canRead()
						|| !device.canWrite()) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				throw new SecurityException();
			}
		}

		mFd = open(device.getAbsolutePath(), baudrate, flags);
		if (mFd == null) {
			Logger2.logError(TAG, "native openReader returns null");
			return -1;
		}
		mBaudrate = baudrate;
		mSerialPortFile = device;
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
		outputStream = new ByteArrayOutputStream();
		transThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[3000];
					while ((!Thread.currentThread().isInterrupted())) {
						synchronized (lockObject) {
							// Parks the thread while no exchange is in progress; sendCmd and
							// closeSerialPort notify it.
							if (!isWorking) {
								Logger2.logDebug(TAG, "lockObject.wait()");
								lockObject.wait();
							}
						}

						int size = mFileInputStream.read(buffer);
						if (size > 0) {
							Logger2.logDebug(TAG, "size:" + size);
							outputStream.write(buffer, 0, size);
							Logger2.logDebug(
									TAG,
									"res data:"
											+ HexDump.dump(buffer, 0, size));
							totalSize += size;
							int bodySize = -1;
							// The size header needs 4 bytes; until then bodySize stays -1, so the
							// completion check cannot match.
							boolean haveSize = (totalSize >= 4) ? true : false;
							if (haveSize) {
								// Little-endian body size: bytes 2 and 3 of 0x10 0x00 give 16, so
								// the frame is complete at 21 bytes.
								bodySize = (outputStream.toByteArray()[2] & 0xff)
										+ ((outputStream.toByteArray()[3] & 0xff) << 8);
							}
							if (totalSize == bodySize + 5) {
								reciveData = outputStream.toByteArray();
								// Clearing isWorking sends the thread back to wait on its next
								// pass, before sendCmd sees isRecived.
								isWorking = false;
								isRecived = true;
							}
						} else {
							Thread.sleep(10);
						}
					}
					Logger2.logError(TAG, Thread.currentThread()
							.isInterrupted() + " " + isWorking);
				} catch (Exception e) {
					Logger2.logDebug(
							TAG,
							"sendCmd thread err "
									+ Thread.currentThread().getId(), e);
				}
			}
		});
		transThread.start();

		return 0;
	}

	Thread transThread;
	private static final long TRANS_TIMEOUT = 2400;

	int totalSize;

	public void closeSerialPort() {
		Logger2.logInfo(TAG, "closeSerialPort start");
		// Interrupts the reader and notifies lockObject so a thread parked in wait() leaves its
		// loop.
		if (transThread != null) {
			transThread.interrupt();
			transThread = null;
			try {
				synchronized (lockObject) {
					lockObject.notify();
				}
			} catch (Exception e) {
			}
		}
		if (mFileInputStream != null) {
			try {
				mFileInputStream.close();
				mFileInputStream = null;
			} catch (Exception e) {
				Logger2.logDebug(TAG, e);
			}
		}
		if (mFileOutputStream != null) {
			try {
				mFileOutputStream.close();
				mFileOutputStream = null;
			} catch (Exception e) {
				Logger2.logDebug(TAG, e);
			}
		}
		// Native close runs last, after both Java streams on the descriptor are closed.
		close();
		Logger2.logInfo(TAG, "closeSerialPort finish");
	}

	/**
	 * 串口数据
	 */
	public InputStream getInputStream() {
		return mFileInputStream;
	}
	/**
	 * 串口数据
	 */
	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	/**
	 * Synchronized so only one command is in flight; the shared state is reset before writing so
	 * bytes from an earlier exchange are not counted.
	 */
	public synchronized byte[] sendCmd(byte[] cmd) {
		Logger2.logDebug(TAG, "sendCmd:" + ByteUtil.toHexString(cmd, 0, 0, cmd.length));
		try {
			isWorking = true;
			outputStream.reset();
			reciveData = null;
			isRecived = false;
			totalSize = 0;
			mFileOutputStream.write(cmd);
			mFileOutputStream.flush();
			synchronized (lockObject) {
				lockObject.notify();
			}
			if (mFileInputStream == null) {
				return null;
			}
			// Polls every 10 ms; after more than 2400 ms it stops and returns reciveData, which is
			// still null if no complete frame arrived.
			timeout = 0;
			while ((!isRecived)) {
				try {
					Thread.sleep(10);
					timeout += 10;
					if (timeout > TRANS_TIMEOUT) {
						Logger2.logError(TAG, "sendCmd" + " timeout");
						break;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			Logger2.logDebug(TAG, "sendCmd err", e);
		}
		return reciveData;
	}

	/**
	 * Complete frame handed from the reader thread to sendCmd; null until a frame completes.
	 */
	private byte[] reciveData;
	private int timeout;
	/**
	 * Monitor shared by the reader's wait and the notify calls in sendCmd and closeSerialPort.
	 */
	Object lockObject = new Object();
}
