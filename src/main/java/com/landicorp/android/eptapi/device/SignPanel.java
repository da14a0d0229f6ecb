/*
 * Keeps one SignPanel per package and device name pair in a static map, and turns each device
 * operation into a numbered request to MasterController. Most operations go through the inner
 * RemoteInvoker: writeRequest fills the request Parcel, usually starting with the device name as
 * GBK bytes, and invoke treats a leading 0 int in the reply as success before letting readReply
 * take the remaining fields. startSign is the asynchronous path. It binds an OnSignListener to
 * this panel, saves it in ServiceVariable, and sends the request. When the reply arrives,
 * onListened removes that saved listener and calls back with the outcome. While a listener is
 * saved, startSign and endSign refuse to run, so a sign must complete, or stopSign or closeDevice
 * must be called, before the next one.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An abstraction of SignPanel(接触式电子签名屏) device or egg.
 */
public class SignPanel {

	/**
	 * EM_SUCCESS, EM_CANCEL and EM_TIMEOUT are the result values onListened maps to onSigned,
	 * onCancel and onTimeout.
	 */
	public static final int EM_SUCCESS = 0;
	public static final int EM_ERROR = 1;
	public static final int EM_CANCEL = 50;
	public static final int EM_SIGN_COMMERR = 51;
	public static final int EM_ABOLISH = 27;

	/** 断开连接 */
	public static final int EM_DISCONNECT = 64962;
	/** 重新连接 */
	public static final int EM_RECONNECT = 64961;

	public static final int EM_DEVICE_USED = 137;
	public static final int EM_TIMEOUT = 138;
	public static final int EM_ERRPARAM = 139;
	public static final int EM_ERRHANDLE = 140;
	public static final int EM_DEVICE_DISABLE = 141;
	public static final int EM_ALLOCERR = 142;

	/**
	 * Sent over the wire as ordinal() + 1, so CHECKSIGNED is sent as 1 and SETPENTHICK as 7;
	 * reordering or inserting constants changes what the service receives.
	 */
	public enum SignCmd {
		CHECKSIGNED, LANGUAGE, DATAFORMAT, DEJBIGDATAFMT, CALLBRATE, STORAGE, SETPENTHICK
	}

	public static final int DATA_TYPE_BMP = 0;
	public static final int DATA_TYPE_PBM = 1;

	/**
	 * Receives the outcome of startSign; the panel it serves and its started flag are set by
	 * startSign under the listener's own lock.
	 */
	public static abstract class OnSignListener extends RemoteListener {
		public static final int ID = EventCode.EVENT_SIGNPANEL_ON_SIGN;

		static final int RECONNECT = EM_RECONNECT;

		public OnSignListener() {
		}

		public OnSignListener(PausableHandler handler) {
			super(handler);
		}

		/**
		 * Set by startSign; onListened reads its deviceName, so a listener must have gone through
		 * startSign before a reply reaches it.
		 */
		private SignPanel device;

		private boolean isStarted;

		/**
		 * The panel is read into a local before the flag is cleared, then its saved listener
		 * registration is removed so a new startSign is no longer blocked.
		 */
		private void stopSignLocal() {
			SignPanel d = this.device;
			synchronized (this) {
				setStarted(false);
			}
			d.stopSignLocal();
		}

		@Override
		public final int getEventId() {
			return ID;
		}

		public SignPanel getSignPanel() {
			return device;
		}

		public boolean isStarted() {
			return isStarted;
		}

		public abstract void onCancel();

		/**
		 * Only clears the started flag; the registration kept in ServiceVariable is not touched
		 * here.
		 */
		@Override
		public void onDetached() {
			synchronized (this) {
				setStarted(false);
			}
		}

		public abstract void onFail(int reason);

		/**
		 * The registration is dropped first, whatever the outcome. Reply layout: int status,
		 * device name string, then, when status is 0, int cmd and int result. Example: status 0,
		 * matching name, cmd 1, result 138 calls onTimeout; status 139 with a matching name calls
		 * onFail(139).
		 */
		@Override
		protected final void onListened(Parcel reply) {
			stopSignLocal();

			int errorCode = 0;

			do {
				// An empty reply is reported as onFail(1).
				if (reply.dataAvail() == 0) {
					errorCode = 1;

					logger.error("# OnSignListener | onListened | reply data error!");

					break;
				}

				errorCode = reply.readInt();
				String name = reply.readString();

				// A name that differs from this panel's, including a null name, is reported as
				// onFail(1).
				if (this.device.deviceName.equals(name)) {
					if (errorCode == 0) {
						int cmd = reply.readInt();
						int result = reply.readInt();

						// Only cmd 1 carries a sign result; any other cmd ends in onFail(1).
						if (cmd == 1) {
							if (result == EM_SUCCESS) {
								onSigned();
							} else if (result == EM_CANCEL) {
								onCancel();
							} else if (result == EM_TIMEOUT) {
								onTimeout();
							}

							// Returning here skips onFail, so a result other than 0, 50 or 138
							// produces no callback at all.
							return;
						} else {
							errorCode = 1;

							logger
									.error("# OnSignListener | onListened | cmd error: "
											+ cmd);
						}
					}
				} else {
					errorCode = 1;
					logger
							.error("# OnSignListener | onListened | device name error: "
									+ name);
				}
			} while (false);

			// Reached after a break or when the service status is non-zero; errorCode is then
			// either 1 for a local check or the service's own code.
			onFail(errorCode);
		}

		public abstract void onSigned();

		public abstract void onTimeout();

		void setSignPanel(SignPanel device) {
			this.device = device;
		}

		public void setStarted(boolean isStarted) {
			this.isStarted = isStarted;
		}
	}

	static final Logger logger = Logger.getLogger(SignPanel.class);

	/**
	 * Keyed by DeviceKeys.createKey(packageName, deviceName); the same pair always returns the
	 * same object while it stays in the map.
	 */
	private static Map<String, SignPanel> sInstances = new ConcurrentHashMap<String, SignPanel>();

	/**
	 * Gets SignPanel object for the specified device in default app domain, if
	 * it's available.
	 * 
	 * @param deviceName
	 *            device name.
	 * @return SignPanel object.
	 */
	public static SignPanel getInstance(String deviceName) {
		return getInstance(MasterController.getInstance().getDefaultAppName(),
				deviceName);
	}

	/**
	 * The lock makes the containsKey check and the put a single step, so two threads cannot create
	 * two panels for one key.
	 */
	public static SignPanel getInstance(String packageName, String deviceName) {
		Precondition.checkNotEmpty(packageName);
		Precondition.checkNotEmpty(deviceName);
		synchronized (sInstances) {
			String key = DeviceKeys.createKey(packageName, deviceName);
			if (sInstances.containsKey(key)) {
				return sInstances.get(key);
			}
			SignPanel signPanel = new SignPanel(deviceName);
			signPanel.packageName = packageName;
			sInstances.put(key, signPanel);
			return signPanel;
		}
	}

	/**
	 * Drops every panel whose key matches the package and uninstalls its pending sign listener;
	 * removing entries while iterating is allowed by ConcurrentHashMap.
	 */
	private static void removeInstance(String packageName) {
		synchronized (sInstances) {
			for (String key : sInstances.keySet()) {
				if (DeviceKeys.matchPackageName(key, packageName)) {
					SignPanel d = sInstances.remove(key);
					if (d != null) {
						Integer id = ServiceVariable.removeListener(
								d.packageName, d.mOnSignListenerID);
						if (id != null) {
							MasterController.getInstance().uninstallListener(
									packageName, id);
						}
					}
				}
			}
		}
	}

	/**
	 * Id returned by ServiceVariable.saveListener in startSign, 0 before that; used to find or
	 * remove the pending sign listener.
	 */
	private int mOnSignListenerID = 0;
	private MasterController masterController = MasterController.getInstance();

	/**
	 * Assigned by getInstance right after construction; every request and listener lookup is
	 * routed with it.
	 */
	private String packageName;

	/**
	 * Package-private so OnSignListener can match the device name carried in the reply.
	 */
	String deviceName;

	private SignPanel(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Uninstalls from MasterController only when ServiceVariable had a listener saved under the
	 * current id.
	 */
	private void stopSignLocal() {
		Integer id = ServiceVariable.removeListener(this.packageName,
				this.mOnSignListenerID);
		if (id != null) {
			this.masterController.uninstallListener(this.packageName, id);
		}
	}

	/**
	 * Closes the device.
	 * 
	 * @return whether the function succeeds.
	 */
	public boolean closeDevice() {
		// Dropping the pending listener first lets a later startSign proceed even if the close
		// request fails.
		stopSignLocal();
		return new RemoteInvoker() {
			@Override
			protected void writeRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
			}
		}.invoke(4098);
	}

	/**
	 * Ends previous sign action.
	 */
	public void endSign() {
		// Refuses while a sign is still pending; this request bypasses RemoteInvoker, so its
		// outcome is not reported and a RequestException is only printed.
		if (ServiceVariable.getListener(this.packageName, this.mOnSignListenerID) != null) {
			logger
					.error("### sign panel should be confirmed or canelled before end sign! ###");
			return;
		}

		Parcel data = Parcel.obtain();
		data.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			this.masterController.request(this.packageName, 4100, data);
		} catch (RequestException e) {
			e.printStackTrace();
		} finally {
			data.recycle();
		}
	}

	/**
	 * After the 0 status, the reply holds an int length followed by the signature bytes.
	 */
	public boolean getSignData(final BytesBuffer data, final IntegerBuffer dataLen) {
		Precondition.checkNotNull(data);
		Precondition.checkNotNull(dataLen);
		return new RemoteInvoker() {
			@Override
			protected void writeRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
			}

			@Override
			protected void readReply(Parcel reply) {
				if (dataLen != null) {
					dataLen.setData(reply.readInt());
				}
				if (data != null) {
					data.setData(reply.createByteArray());
				}
			}
		}.invoke(4103);
	}

	/**
	 * Sends the command as ordinal() + 1 and reads one int value from the reply.
	 */
	public boolean getSignParam(final SignCmd cmd, final IntegerBuffer value) {
		Precondition.checkNotNull(cmd);
		Precondition.checkNotNull(value);
		return new RemoteInvoker() {
			@Override
			protected void writeRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
				data.writeInt(cmd.ordinal() + 1);
			}

			@Override
			protected void readReply(Parcel reply) {
				if (value != null) {
					value.setData(reply.readInt());
				}
			}
		}.invoke(4102);
	}

	/**
	 * 圧缩
	 */
	public final boolean jbigCompression(final byte[] picdata,
			final BytesBuffer zipData, final IntegerBuffer zipFlag) {
		// The request carries only the picture bytes, with no device name. The reply holds a flag
		// int followed by the compressed bytes.
		Precondition.checkNotNull(picdata);
		Precondition.checkNotNull(zipData);
		Precondition.checkNotNull(zipFlag);
		return new RemoteInvoker() {
			@Override
			protected void writeRequest(Parcel data) {
				data.writeByteArray(picdata);
			}

			@Override
			protected void readReply(Parcel reply) {
				// zipFlag receives the first reply int only when it is 0 or 1. Any other value
				// leaves it untouched.
				int err = reply.readInt();
				if (zipFlag != null) {
					if (err == 0) {
						zipFlag.setData(0);
					} else if (err == 1) {
						zipFlag.setData(1);
					}
				}

				if (zipData != null) {
					zipData.setData(reply.createByteArray());
				}
			}
		}.invoke(4104);
	}

	/**
	 * 解压缩
	 */
	public final boolean jbigDecompression(final byte[] zipdata, final int dataType,
			final BytesBuffer pictData) {
		// The request carries the compressed bytes followed by the data type int; the reply holds
		// only the output image bytes.
		Precondition.checkNotNull(zipdata);
		Precondition.checkNotNull(pictData);
		// Only DATA_TYPE_BMP or DATA_TYPE_PBM is accepted.
		if (dataType != DATA_TYPE_BMP && dataType != DATA_TYPE_PBM) {
			throw new IllegalArgumentException("dataType illegal");
		}
		return new RemoteInvoker() {
			@Override
			protected void writeRequest(Parcel data) {
				data.writeByteArray(zipdata);
				data.writeInt(dataType);
			}

			@Override
			protected void readReply(Parcel reply) {
				if (pictData != null) {
					pictData.setData(reply.createByteArray());
				}
			}
		}.invoke(4105);
	}

	/**
	 * Opens the device.
	 * 
	 * @return whether the function succeeds.
	 */
	public boolean openDevice() {
		// writeRequest is not overridden, so the request body is empty.
		return new RemoteInvoker() {
		}.invoke(4097);
	}

	public boolean setSignParam(final SignCmd cmd, final int value) {
		// A value that checkNotInRange flags for the bounds 0 and 10 makes this return false
		// before anything is sent.
		if (Precondition.checkNotInRange(value, 0L, 10L)) {
			return false;
		}
		return new RemoteInvoker() {
			@Override
			protected void writeRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
				data.writeInt(cmd.ordinal() + 1);
				data.writeInt(value);
			}
		}.invoke(4101);
	}

	/**
	 * 模式转换成打印机打印内容
	 */
	public boolean transBitmapToPrinter(final byte[] pictData,
			final BytesBuffer printData) {
		// The request carries only the picture bytes; the reply holds the printer data bytes.
		Precondition.checkNotNull(pictData);
		Precondition.checkNotNull(printData);
		return new RemoteInvoker() {
			@Override
			protected void writeRequest(Parcel data) {
				data.writeByteArray(pictData);
			}

			@Override
			protected void readReply(Parcel reply) {
				if (printData != null) {
					printData.setData(reply.createByteArray());
				}
			}
		}.invoke(4106);
	}

	/**
	 * Detects electric signature from pressure sensor. 调用该方法进入电子签名事件驱动模式。
	 */
	public void startSign(final String title, final int timeoutMS,
			final OnSignListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		Precondition.checkNotNull(title);

		// Only one sign may be pending per panel; a second call returns silently rather than
		// throwing.
		if (ServiceVariable.getListener(this.packageName, this.mOnSignListenerID) != null) {
			logger.error("### startSign has not finished! ###");
			return;
		}

		// Checking and setting the flag under the listener's lock stops one listener from being
		// bound to two panels at once; reusing it on the same panel is allowed.
		synchronized (listener) {
			if (listener.isStarted() && listener.getSignPanel() != this) {
				throw new IllegalArgumentException(
						"one listener cannot be used to listen two devices!");
			}

			listener.setSignPanel(this);
			listener.setStarted(true);
			listener.setPackageName(this.packageName);

		}

		// The id is stored before the request goes out so that onListened and stopSignLocal can
		// find the listener.
		this.mOnSignListenerID = ServiceVariable
				.saveListener(this.packageName, listener);

		new RemoteInvoker() {
			@Override
			protected void writeRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
				data.writeByteArray(StringUtil.getGBK(title));
				// A negative timeout is sent as 0; for example, -5 becomes 0.
				data
						.writeInt((timeoutMS < 0) ? 0
								: timeoutMS);
			}
		}.invokeAsync(4099, listener);
	}

	/**
	 * Stops electric signature from pressure sensor.
	 */
	@Deprecated
	public boolean stopSign() {
		// Clears the pending listener the same way closeDevice does, then sends request 4108 with
		// an empty body.
		stopSignLocal();
		return new RemoteInvoker() {
		}.invoke(4108);
	}

	/**
	 * Inner class, so each invoker uses the enclosing panel's masterController and packageName.
	 */
	abstract class RemoteInvoker {
		/**
		 * Can be rewritten by subclass.
		 */
		protected void readReply(Parcel reply) {
		}

		/**
		 * Can be rewritten by subclass.
		 */
		protected void writeRequest(Parcel data) {
		}

		/**
		 * The listener is installed before the request is sent. On RequestException, the saved
		 * listener is removed before rethrowing, and the Parcel is recycled on every path.
		 */
		final void invokeAsync(int requestId, RemoteListener listener) throws RequestException {
			Parcel data = Parcel.obtain();

			try {
				writeRequest(data);
				masterController.installListener(packageName, listener);
				masterController.request(packageName, requestId, data,
						listener);
			} catch (RequestException e) {
				e.printStackTrace();
				// The saved listener is dropped so that startSign can be called again.
				stopSignLocal();
				throw e;
			} finally {
				data.recycle();
			}
		}

		/**
		 * Returns true only when the reply is non-empty and its first int is 0. For example, a
		 * reply of 139 logs a warning and returns false, a reply holding only 0 returns true
		 * without calling readReply, and a RequestException returns false.
		 */
		final boolean invoke(int requestId) {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();

			boolean result = false;

			try {
				writeRequest(data);

				masterController.request(packageName, requestId, data, reply);

				do {
					if (reply.dataAvail() == 0) {
						logger
								.error("# RemoteInvoker | invoke["
										+ RequestCode.getDescription(requestId)
										+ "]| reply data error!");

						break;
					}

					int errorCode = reply.readInt();

					if (errorCode != 0) {
						logger.warn("invoke["
								+ RequestCode.getDescription(requestId)
								+ "] | error: " + errorCode);
					} else {
						// Only invoked reading reply directly when there has data.
						if (reply.dataAvail() > 0) {
							readReply(reply);
						}

						// errorCode is 0 on this branch, so result is always true here.
						result = (errorCode == 0);
					}
				} while (false);
			} catch (RequestException e) {
				e.printStackTrace();
			} finally {
				data.recycle();
				reply.recycle();
			}

			return result;
		}
	}

	public enum ESP_RES_CMD {
		START, HANDSHAKE,
		NUMS
	}
}
