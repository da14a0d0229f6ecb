/*
 * Client-side proxy for an EMV kernel that runs in a remote service reached through
 * MasterController. Each public method builds a Request, which writes a request id and its
 * parameters into a Parcel and sends it under this instance's package name. It then reads back a
 * leading int result code, and reads any extra reply data only when that code is
 * EMV_RESULT_NORMAL. startEMV installs a ProcessListener that decodes kernel events and forwards
 * them to the caller's EMVEventHandler. The kernel instance, the listener and the handler share
 * the fields cardDriver, eventHandler, processListener and signalId, so startEMV must run before
 * signalInTLV, signalInNext or any event delivery.
 */
package com.landicorp.android.eptapi.emv.kernel;

import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.card.CpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.emv.EmvRequestExecutor;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.GroupParameter;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances are cached per application name, so every caller using the same name shares one card
 * driver, event handler, listener and signal state.
 */
public class EMVKernel {
	private static final Logger logger = Logger.getLogger(EMVKernel.class);

	/**
	 * A ConcurrentHashMap alone would not stop two threads from creating an instance each;
	 * getInstance also synchronizes on this map so the check and the put happen as one step.
	 */
	private static final Map<String, EMVKernel> EMV_KERNELS = new ConcurrentHashMap<String, EMVKernel>();
	/**
	 * Device type codes written into the request parcel by sendSignal and signalInDriver, chosen
	 * by the driver's runtime class.
	 */
	private static final int CARD_TYPE_INSERT = 0;
	private static final int CARD_TYPE_RF = 1;
	private static final int CARD_TYPE_UNKNOWN = 9;

	/********* parcel req id **********/
	private static final int REQ_INITIAL = 1;
	/**
	 * Each REQ_ value is written as the first int of a request parcel by Request.execute and
	 * selects the kernel operation. REQ_MANAGEDOL serves both setDOL and getDOL, which differ in
	 * the int written after the DOL type.
	 */
	private static final int REQ_SETPARAMBASE = 2;
	private static final int REQ_SETPARAMPBOC = 3;
	private static final int REQ_SETPARAMVISA = 4;
	private static final int REQ_MANAGEAID = 5;
	private static final int REQ_UPDATECAINDEXLIST = 6;
	private static final int REQ_SETCAPUBKEY = 7;
	private static final int REQ_SETCAPUBKEY_SM = 8;
	private static final int REQ_MANAGERECCERT = 9;
	private static final int REQ_MANAGEDOL = 10;
	private static final int REQ_SIGNALIN = 11;
	private static final int REQ_GETTRANSDATA = 12;
	private static final int REQ_GETBALANCE = 13;
	private static final int REQ_GETDATAAPDU = 14;
	private static final int REQ_GETICCLOG = 15;
	private static final int REQ_GETECCLOG = 16;
	private static final int REQ_KERNELVERSION = 17;
	private static final int REQ_SETTLV = 18;
	private static final int REQ_SETTLVLIST = 19;
	private static final int REQ_GETTLV = 20;
	private static final int REQ_GETLOG = 21;
	private static final int REQ_SETCARDDRIVER = 22;
	private static final int REQ_SETVERIFYOFFLINEPINRESULT = 23;
	private static final int REQ_SIGNALINTLV = 24;
	private static final int REQ_CLEARCARDDRIVER = 25;
	private static final int REQ_SWITCHDEBUG = 26;

	/**
	 * Second group of request ids, used by transferEMV, setEMVOptimization, manageCAPubKey and
	 * manageSMCAPubKey; execute gives REQ_TRANSFER its own result when the reply is empty.
	 */
	private static final int REQ_TRANSFER = 101;
	private static final int REQ_SETEMVOPTIMIZATION = 102;
	private static final int REQ_MANAGECAPUBKEY = 103;
	private static final int REQ_MANAGESMCAPUBKEY = 104;

	/**
	 * Stays -1 until startEMV sets it to REQ_SIGNALINTLV; a transfer event from the kernel can
	 * overwrite it. signalInTLV refuses to send unless it equals REQ_SIGNALINTLV.
	 */
	private int signalId = -1;
	private EMVEventHandler eventHandler;
	private MasterController mMCtl;
	private ProcessListener processListener;
	private String packageName;
	/**
	 * Set by startEMV and signalInDriver and read by sendSignal, so the device sent with an
	 * activate signal is the one most recently given to either method.
	 */
	private CpuCardDriver<?> cardDriver;

	/**
	 * Private so instances are only created through getInstance, which registers them in
	 * EMV_KERNELS.
	 */
	private EMVKernel(String appName) {
		mMCtl = MasterController.getInstance();
		this.packageName = appName;

	}

	/**
	 * Uses the MasterController default application name, so it returns the same cached instance
	 * as getInstance called with that name.
	 */
	public static EMVKernel getInstance() {
		return getInstance(MasterController.getInstance().getDefaultAppName());
	}

	/**
	 * An empty name is rejected by Precondition before the lock is taken. A repeated name returns
	 * the existing instance and does not create a second one.
	 */
	public static EMVKernel getInstance(String appName) {
		Precondition.checkNotEmpty(appName);

		synchronized (EMV_KERNELS) {
			if (EMV_KERNELS.containsKey(appName)) {
				return EMV_KERNELS.get(appName);
			}
			EMVKernel emv = new EMVKernel(appName);
			EMV_KERNELS.put(appName, emv);
			return emv;
		}
	}

	/**
	 * Drops the cached instance, so the next getInstance for this name builds a new kernel with no
	 * driver, handler or listener.
	 */
	private static void removeInstance(String appName) {
		synchronized (EMV_KERNELS) {
			if (EMV_KERNELS.containsKey(appName)) {
				EMV_KERNELS.remove(appName);
			}
		}
	}

	/**
	 * deviceType and device name are only written for signal 1.
	 * 
	 * 0: insert card driver;
	 * 
	 * 1: contactless card driver;
	 * 
	 * 9: unknown driver
	 */
	private int sendSignal(int reqId, final int signalId,
			final byte[] tlvData) {
		// Parcel layout after the request id is: signal id; then, only for EMV_SIGNAL_ACT, a
		// device type int and the device name as GBK bytes; then the TLV bytes if they are not
		// null. For example, an activate signal with an RFDriver and TLV data sends 24, 1, 1, name
		// bytes, TLV bytes.
		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(signalId);
				if (signalId == EMV_SIGNAL_ACT) {
					int deviceType = CARD_TYPE_UNKNOWN;
					String deviceName = "";
					// A null or other driver type matches neither instanceof test, so the kernel
					// gets type 9 with an empty name.
					if (cardDriver instanceof InsertDriver) {
						deviceType = CARD_TYPE_INSERT;
						deviceName = cardDriver.getDeviceName();
					} else if (cardDriver instanceof RFDriver) {
						deviceType = CARD_TYPE_RF;
						deviceName = cardDriver.getDeviceName();
					}
					dest.writeInt(deviceType);
					dest.writeByteArray(BytesUtil.toGBK(deviceName));
				}
				// A null TLV is left out entirely, not written as a null array, so the parcel
				// simply ends after the signal fields.
				if (tlvData != null) {
					dest.writeByteArray(tlvData);
				}
			}
		}.execute(reqId);
	}

	/**
	 * Sent back from handleVerifyOfflinePin on the listener thread as the answer to the kernel's
	 * PIN request; its result code is discarded.
	 */
	private void setVerifyOfflinePinResult(final VerifyOfflinePinResult result) {
		Precondition.checkNotNull(result);

		new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				result.writeToParcel(dest);
			}

		}.execute(REQ_SETVERIFYOFFLINEPINRESULT);
	}

	/**
	 * The balance buffer is filled only when execute sees a normal result followed by more reply
	 * data; otherwise it is left unchanged and only the result code tells the outcome.
	 */
	public int getBalance(final BytesBuffer balance) {
		Precondition.checkNotNull(balance);

		return new Request(packageName) {

			@Override
			public void readReply(Parcel src) {
				if (balance != null) {
					balance.setData(src.createByteArray());
				}
			}

		}.execute(REQ_GETBALANCE);
	}

	public int getDOL(final int dolType, final BytesBuffer result) {
		Precondition.checkNotNull(result);

		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(dolType);
				// This int is 2 here and 1 in setDOL, which share REQ_MANAGEDOL; it is the only
				// thing in the request that tells the two operations apart.
				dest.writeInt(2);
			}

			@Override
			public void readReply(Parcel src) {
				if (src.dataAvail() > 0) {
					result.setData(src.createByteArray());
				}
			}

		}.execute(REQ_MANAGEDOL);
	}

	/**
	 * Sends the slot and tag as plain ints and copies the raw reply bytes into result on success.
	 */
	public int getDataAPDU(final int slot, final int tag,
			final BytesBuffer result) {
		Precondition.checkNotNull(result);

		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(slot);
				dest.writeInt(tag);
			}

			@Override
			public void readReply(Parcel src) {
				if (result != null) {
					result.setData(src.createByteArray());
				}
			}

		}.execute(REQ_GETDATAAPDU);
	}

	/**
	 * The hex log entry string is converted to bytes before sending. On success the decoded ECCLog
	 * records are added to the caller's list by EmvRequestExecutor.getList.
	 */
	public int getECCLog(final String logEntryHex, final List<ECCLog> log) {
		Precondition.checkNotNull(logEntryHex);
		Precondition.checkNotNull(log);

		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeByteArray(BytesUtil.hexString2Bytes(logEntryHex));
			}

			@Override
			public void readReply(Parcel src) {
				if (log != null) {
					EmvRequestExecutor.getList(src, ECCLog.class, log);
				}
			}

		}.execute(REQ_GETECCLOG);
	}

	/**
	 * Same exchange as getECCLog but with REQ_GETICCLOG and ICCLog records.
	 */
	public int getICCLog(final String logEntryHex, final List<ICCLog> log) {
		Precondition.checkNotNull(logEntryHex);
		Precondition.checkNotNull(log);

		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeByteArray(BytesUtil.hexString2Bytes(logEntryHex));
			}

			@Override
			public void readReply(Parcel src) {
				if (log != null) {
					EmvRequestExecutor.getList(src, ICCLog.class, log);
				}
			}

		}.execute(REQ_GETICCLOG);
	}

	/**
	 * The tag is sent as bytes converted from hex, so "9F02" goes out as two bytes; the value
	 * buffer receives the raw bytes the kernel returns.
	 */
	public int getTLV(final String tag, final BytesBuffer value) {
		Precondition.checkNotNull(tag);
		Precondition.checkNotNull(value);

		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeByteArray(BytesUtil.hexString2Bytes(tag));
			}

			@Override
			public void readReply(Parcel src) {
				if (value != null) {
					value.setData(src.createByteArray());
				}
			}

		}.execute(REQ_GETTLV);
	}

	/**
	 * Sends the fixed int 3 as its only parameter and returns the kernel's result code.
	 */
	public int initEMV() {
		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(3);
			}

		}.execute(REQ_INITIAL);
	}

	/**
	 * The parameter order differs from the method signature: flag, param bytes from hex, value,
	 * then flowType last.
	 */
	public int manageAID(final int flag, final int flowType,
			final String param, final int value) {
		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(flag);
				dest.writeByteArray(BytesUtil.hexString2Bytes(param));
				dest.writeInt(value);
				dest.writeInt(flowType);
			}

		}.execute(REQ_MANAGEAID);
	}

	/**
	 * A null key is written as a null byte array so the flag is still sent, for example with a
	 * clear flag.
	 */
	public int manageCAPubKey(final int flag, final CAPKey key) {
		return new Request(packageName) {

			@Override
			protected void writeParams(Parcel dest) {
				dest.writeInt(flag);
				dest.writeByteArray(key == null ? null : key.toBinary());
			}

		}.execute(REQ_MANAGECAPUBKEY);
	}

	/**
	 * Same layout as manageCAPubKey: flag, then the certificate's binary form or a null array.
	 */
	public int manageRecCert(final int flag, final RecCert cert) {
		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(flag);
				dest.writeByteArray(cert == null ? null : cert.toBinary());
			}

		}.execute(REQ_MANAGERECCERT);
	}

	/**
	 * The group parameters are appended after the key only when present; with none, the parcel
	 * ends after the key array.
	 */
	public int manageSMCAPubKey(final int flag, final SMCAPKey smkey,
			final GroupParameter smParam) {
		return new Request(packageName) {

			@Override
			protected void writeParams(Parcel dest) {
				dest.writeInt(flag);
				dest.writeByteArray(smkey == null ? null : smkey.toBinary());
				if (smParam != null) {
					smParam.writeToParcel(dest);
				}
			}

		}.execute(REQ_MANAGESMCAPUBKEY);
	}

	/**
	 * Uninstalls the listener for this event id and clears the handler; any event that still
	 * arrives finds eventHandler null and is dropped. The instance stays in the cache.
	 */
	public void release() {
		if (processListener != null) {
			mMCtl.uninstallListeners(packageName, processListener.getEventId());
		}
		processListener = null;
		eventHandler = null;
	}

	/**
	 * With a null key nothing follows the request id.
	 */
	public int setCAPubKey(final CAPKey key) {
		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				if (key != null) {
					dest.writeByteArray(key.toBinary());
				}
			}

		}.execute(REQ_SETCAPUBKEY);
	}

	/**
	 * Same as setCAPubKey, but sends the key's SM binary form under REQ_SETCAPUBKEY_SM.
	 */
	public int setCAPubKeySM(final SMCAPKey SMKey) {
		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				if (SMKey != null) {
					dest.writeByteArray(SMKey.toBinary());
				}
			}

		}.execute(REQ_SETCAPUBKEY_SM);
	}

	public int setDOL(final int dolType, final String dol) {
		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(dolType);
				dest.writeInt(1);
				dest.writeByteArray(BytesUtil.hexString2Bytes(dol));
			}

		}.execute(REQ_MANAGEDOL);
	}

	/**
	 * The result code from execute is discarded. isOptimization is set to false when the reply has
	 * no data after the result code, and to true only when the returned int is exactly 1.
	 */
	public void setEMVOptimization(final boolean isEmvOptimization,
			final BooleanBuffer isOptimization) {
		new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(isEmvOptimization ? 1 : 0);
			}

			@Override
			public void readReply(Parcel src) {
				if (isOptimization != null) {
					if (src.dataAvail() == 0) {
						isOptimization.setData(false);
					} else {
						int optimization = src.readInt();
						isOptimization.setData(optimization == 1);
					}
				}
			}

		}.execute(REQ_SETEMVOPTIMIZATION);
	}

	/**
	 * The tag must be non-empty; both tag and value are converted from hex, and the slot goes
	 * first.
	 */
	public int setTLV(final int slot, final String tag, final String value) {
		Precondition.checkNotEmpty(tag);

		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(slot);
				dest.writeByteArray(BytesUtil.hexString2Bytes(tag));
				dest.writeByteArray(BytesUtil.hexString2Bytes(value));
			}

		}.execute(REQ_SETTLV);
	}

	/**
	 * tlvData is a hex string of concatenated TLVs that is converted to bytes and sent whole after
	 * the slot.
	 */
	public int setTLVList(final int slot, final String tlvData) {
		Precondition.checkNotNull(tlvData);

		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(slot);
				dest.writeByteArray(BytesUtil.hexString2Bytes(tlvData));
			}

		}.execute(REQ_SETTLVLIST);
	}

	/**
	 * Stores the driver for later activate signals and registers it with the kernel at once.
	 * Drivers that are neither insert nor RF are sent as type 9 named "USERCARD"; a trailing 0
	 * ends the parameters.
	 */
	public int signalInDriver(final CpuCardDriver<?> driver) {
		Precondition.checkNotNull(driver);

		cardDriver = driver;
		return new Request(packageName) {
			@Override
			public void writeParams(Parcel dest) {
				int deviceType = CARD_TYPE_UNKNOWN;
				String drvName = "USERCARD";
				if (driver instanceof InsertDriver) {
					deviceType = CARD_TYPE_INSERT;
					drvName = driver.getDeviceName();
				} else if (driver instanceof RFDriver) {
					deviceType = CARD_TYPE_RF;
					drvName = driver.getDeviceName();
				}
				
				dest.writeInt(deviceType);
				dest.writeByteArray(StringUtil.getGBK(drvName));
				dest.writeInt(0);
			}
		}.execute(REQ_SETCARDDRIVER);
	}

	/**
	 * Sends EMV_SIGNAL_NEXT with hex TLV data and has the same precondition as signalInTLV.
	 */
	public int signalInNext(String value) {
		return signalInTLV(EMV_SIGNAL_NEXT, value);
	}

	/**
	 * Requires startEMV to have run, because only startEMV sets signalId to REQ_SIGNALINTLV;
	 * otherwise it throws IllegalStateException. A transfer event that changes signalId also makes
	 * later calls throw.
	 */
	public int signalInTLV(int signal, String value) {
		if (signalId == REQ_SIGNALINTLV) {
			return sendSignal(REQ_SIGNALINTLV, signal,
					BytesUtil.hexString2Bytes(value));
		} else {
			throw new IllegalStateException(
					"doesn't match the start mode!");
		}
	}

	/**
	 * The order of steps matters: the driver and handler are stored before the listener exists,
	 * and any listener already installed for the same event id is removed so repeated starts do
	 * not deliver each event twice. signalId is set before the activate signal is sent, so
	 * signalInTLV works once events begin. Null or empty tlvData sends no TLV bytes.
	 */
	public int startEMV(String tlvData, CpuCardDriver<?> driver,
			EMVEventHandler handler) {
		Precondition.checkNotNull(handler);

		cardDriver = driver;
		eventHandler = handler;
		processListener = new ProcessListener();
		mMCtl.uninstallListeners(packageName, processListener.getEventId());
		mMCtl.installListener(packageName, processListener);
		signalId = REQ_SIGNALINTLV;
		return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_ACT,
				TextUtils.isEmpty(tlvData) ? null
						: BytesUtil.hexString2Bytes(tlvData));
	}

	/**
	 * Sends the stop signal directly without checking signalId, and leaves the listener installed.
	 */
	public int stopEMV() {
		return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_STOP, null);
	}

	/**
	 * Switch debug mode.
	 * 
	 * @param mode
	 *            {@link #DEBUG_MODE_CLOSE}, {@link #DEBUG_MODE_REALTIME},
	 *            {@link #DEBUG_MODE_AFTERTRANS}
	 */
	public void switchDebug(final int mode) {
		new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeInt(mode);
			}

		}.execute(REQ_SWITCHDEBUG);
	}

	/**
	 * Unlike most methods, the string is sent as its GBK character bytes and is not converted from
	 * hex. The listener is uninstalled only on EMV_RESULT_NORMAL; an empty reply makes execute
	 * return 1 here, so the listener stays.
	 */
	public int transferEMV(final String tlvData) {
		Precondition.checkNotEmpty(tlvData);

		int ret = new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeByteArray(StringUtil.getGBK(tlvData));
			}

		}.execute(REQ_TRANSFER);
		if (ret == EMV_RESULT_NORMAL) {
			if (processListener != null) {
				mMCtl.uninstallListener(packageName, processListener
						.getEventId());
			}
		}
		return ret;
	}

	/**
	 * Each index is truncated to its low 8 bits, so 0x101 is sent as 0x01. A null list is sent as
	 * a null array after the RID bytes.
	 */
	public int updateCAIndexList(final String rid, final int[] indexList) {
		return new Request(packageName) {

			@Override
			public void writeParams(Parcel dest) {
				dest.writeByteArray(BytesUtil.hexString2Bytes(rid));
				if (indexList != null) {
					byte[] bs = new byte[indexList.length];
					for (int i = 0; i < indexList.length; i++) {
						bs[i] = (byte) indexList[i];
					}
					dest.writeByteArray(bs);
				} else {
					dest.writeByteArray(null);
				}
			}

		}.execute(REQ_UPDATECAINDEXLIST);
	}

	/**
	 * Installs the current listener again without creating a new one; does nothing before startEMV
	 * or after release.
	 */
	public void updateCallback() {
		if (processListener != null) {
			mMCtl.installListener(packageName, processListener);
		}
	}

	/**
	 * Template for one request: subclasses override writeParams to add parameters and readReply to
	 * read the reply that follows the result code.
	 */
	private abstract static class Request {
		private String packageName;

		public Request(String appName) {
			packageName = appName;
		}

		/**
		 * Parcels are always recycled in the finally block, including the early returns. Reply
		 * data past the result code is read only when that code is EMV_RESULT_NORMAL.
		 */
		public final int execute(int reqId) {
			Parcel req = Parcel.obtain();
			Parcel resp = Parcel.obtain();
			int ret = -1;
			try {
				req.writeInt(reqId);
				writeParams(req);
				MasterController.getInstance().request(packageName,
						16711683, req, resp);
				// An empty reply is treated as success, with 0 matching EMV_RESULT_NORMAL, except
				// for REQ_TRANSFER, which gets 1 so transferEMV keeps its listener installed.
				if (resp.dataAvail() == 0) {
					logger.debug("# execute[" + reqId + " ] | no reply data!");
					if (reqId == REQ_TRANSFER) {
						return 1;
					}
					return 0;
				}

				ret = resp.readInt();
				logger.debug("# execute[" + reqId + " ] | ret: " + ret);
				if (ret == EMV_RESULT_NORMAL && resp.dataAvail() > 0) {
					readReply(resp);
				}
			} catch (RequestException e) {
				e.printStackTrace();
				// A RequestException becomes result 1, which differs from EMV_RESULT_NORMAL, so
				// callers see a failure rather than an exception.
				return 1;
			} finally {
				resp.recycle();
				req.recycle();
			}
			return ret;
		}

		/**
		 * Default writes no parameters, so the request holds only its id.
		 */
		protected void writeParams(Parcel dest) {

		}

		/**
		 * Default ignores any reply data after the result code.
		 */
		protected void readReply(Parcel src) {

		}

	}

	/**
	 * Receives EMV_EVENT_PROCESS_ON_RESPONSE events. Each handler reads its fields in the kernel's
	 * order and most hand the callback to runOnUIThread; the offline PIN event is answered
	 * synchronously.
	 */
	private class ProcessListener extends RemoteListener {
		public ProcessListener() {
			setRunOnIPCThread();
		}

		// overwrite
		public int getEventId() {
			return EventCode.EVENT_EMV_PROCESS_ON_RESPONSE;
		}

		// overwrite
		public void onCrash() {
			logger.error("MC service is down!!!");
		}

		/**
		 * An empty byte array yields null rather than an empty object, so handlers can pass null
		 * to the EMVEventHandler callbacks.
		 */
		private <T extends BinaryData> T readBinary(Parcel parcel, T t) {
			byte[] data = parcel.createByteArray();
			if (data.length == 0) {
				return null;
			} else {
				t.fromBinary(data);
				return t;
			}
		}

		/**
		 * Used only for logging; ids without a name are shown in hex, so 13 appears as "d".
		 */
		private String eventName(int eventId) {
			switch (eventId) {
			case 1:
				return "EVENT_WAIT_CARD";
			case 2:
				return "EVENT_APP_SELECTION";
			case 3:
				return "EVENT_FINAL_SELECT";
			case 4:
				return "EVENT_READ_RECORD";
			case 5:
				return "EVENT_CARD_HOLDER_VERIFY";
			case 6:
				return "EVENT_ONLINE_PROCESS";
			case 8:
				return "EVENT_END_PROCESS";
			case 9:
				return "EVENT_SEND_OUT";
			case 10:
				return "EVENT_OBTAIN";
			case 11:
				return "EVENT_VERIFY_OFFLINE_PIN";
			case 12:
				return "EVENT_TRANSFER_EMV";
			default:
				return Integer.toHexString(eventId);
			}
		}

		/**
		 * The int is read before posting because the parcel is consumed on the listener thread;
		 * the runnable only captures the final value.
		 */
		private void handleWaitCard(Parcel p) {
			final int waitSignal = p.readInt();
			runOnUIThread(new Runnable() {

				public void run() {
					if (eventHandler != null) {
						eventHandler.onWaitCard(waitSignal);
					}
				}

			});
		}

		/**
		 * Fields must be read in this order: an int flag where any non-zero value means true, then
		 * the candidate list, then trailing TLV bytes.
		 */
		private void handleAppSelection(Parcel p) {
			final boolean isInitFlag = p.readInt() != 0;
			final List<CandidateAIDInfo> list = EmvRequestExecutor.getList(p,
					CandidateAIDInfo.class);
			final byte[] tlvData = p.createByteArray();
			runOnUIThread(new Runnable() {

				public void run() {
					if (eventHandler != null) {
						eventHandler.onAppSelection(isInitFlag, list, tlvData);
					}
				}

			});
		}

		/**
		 * readBinary may yield null, which is passed on to onFinalSelect unchanged.
		 */
		private void handleFinalSelect(Parcel p) {
			final FinalSelectData finalSelect = readBinary(p,
					new FinalSelectData());
			runOnUIThread(new Runnable() {

				public void run() {
					if (eventHandler != null) {
						eventHandler.onFinalSelect(finalSelect);
					}
				}

			});
		}

		/**
		 * The record data may be null if the kernel sent an empty array.
		 */
		private void handleReadRecord(Parcel p) {
			final RecordData record = readBinary(p, new RecordData());
			runOnUIThread(new Runnable() {

				public void run() {
					if (eventHandler != null) {
						eventHandler.onReadRecord(record);
					}
				}

			});
		}

		/**
		 * The CVM data may be null if the kernel sent an empty array.
		 */
		private void handleCardHolderVerify(Parcel p) {
			final CVMData cvm = readBinary(p, new CVMData());
			runOnUIThread(new Runnable() {

				public void run() {
					if (eventHandler != null) {
						eventHandler.onCardHolderVerify(cvm);
					}
				}

			});
		}

		/**
		 * The transaction data may be null if the kernel sent an empty array.
		 */
		private void handleOnlineProcess(Parcel p) {
			final TransactionData data = readBinary(p, new TransactionData());
			runOnUIThread(new Runnable() {

				public void run() {
					if (eventHandler != null) {
						eventHandler.onOnlineProcess(data);
					}
				}

			});
		}

		/**
		 * The result int comes before the transaction data in the parcel.
		 */
		private void handleEndProcess(Parcel p) {
			final int finalResult = p.readInt();
			final TransactionData data = readBinary(p, new TransactionData());
			runOnUIThread(new Runnable() {

				public void run() {
					if (eventHandler != null) {
						eventHandler.onEndProcess(finalResult, data);
					}
				}

			});
		}

		/**
		 * Reads an event id followed by TLV bytes and passes both to onSendOut.
		 */
		private void handleSendOut(Parcel p) {
			final int eventId = p.readInt();
			final byte[] tlvData = p.createByteArray();
			runOnUIThread(new Runnable() {

				public void run() {
					if (eventHandler != null) {
						eventHandler.onSendOut(eventId, tlvData);
					}
				}

			});
		}

		/**
		 * Same layout as handleSendOut, delivered through onObtain.
		 */
		private void handleObtain(Parcel p) {
			final int eventId = p.readInt();
			final byte[] tlvData = p.createByteArray();
			runOnUIThread(new Runnable() {

				public void run() {
					if (eventHandler != null) {
						eventHandler.onObtain(eventId, tlvData);
					}
				}

			});
		}

		/**
		 * This runs on the listener thread, not the UI thread, because the handler's result must
		 * be sent back through setVerifyOfflinePinResult. An empty random array is passed as null.
		 * A result whose low byte is 0xe6 or 0xe7 is reset to 0 before replying, so 0x1e6 becomes
		 * 0. With no handler, no reply is sent.
		 */
		private void handleVerifyOfflinePin(Parcel p) {
			int tryNum = p.readInt();
			byte[] random = p.createByteArray();
			CAPKey key = readBinary(p, new CAPKey());

			logger.debug("## onVerifyOfflinePin | flag: " + tryNum
					+ ", random: "
					+ (random == null ? "null" : BytesUtil.bytes2HexString(random)));
			if (eventHandler != null) {
				logger.debug("# begin verify offline PIN #");
				VerifyOfflinePinResult result = eventHandler
						.onVerifyOfflinePin(tryNum,
								random == null || random.length == 0 ? null : random, key);
				logger.debug("# end verify offline PIN, result: "
						+ result.getResult() + ", sw12: "
						+ result.getSw1Sw2());
				if ((result.getResult() & 0xff) == 0xe6
						|| (result.getResult() & 0xff) == 0xe7) {
					result.setResult(0);
				}
				setVerifyOfflinePinResult(result);
			}
		}

		/**
		 * The only event that changes signalId; with no data after the event id, signalId is left
		 * unchanged.
		 */
		private void handleTransfer(Parcel p) {
			if (p.dataAvail() > 0) {
				signalId = p.readInt();
				logger.debug("# onTransferEMV | signalId = " + signalId);
			}
		}

		// overwrite
		protected void onListened(Parcel p) {
			int eventId = p.readInt();
			logger.debug("## [EMVKernel] event  ->  " + eventName(eventId)
					+ " ##");
			switch (eventId) {
			case 1:
				handleWaitCard(p);
				break;
			case 2:
				handleAppSelection(p);
				break;
			case 3:
				handleFinalSelect(p);
				break;
			case 4:
				handleReadRecord(p);
				break;
			case 5:
				handleCardHolderVerify(p);
				break;
			case 6:
				handleOnlineProcess(p);
				break;
			case 8:
				handleEndProcess(p);
				break;
			case 9:
				handleSendOut(p);
				break;
			case 10:
				handleObtain(p);
				break;
			case 11:
				handleVerifyOfflinePin(p);
				break;
			case 12:
				handleTransfer(p);
				break;
			default:
				logger.error("unknown EMV event!");
			}
		}
	}

	/**
	 * Kernel identifiers; EMV_KERNELID_UNIVERSAL has the same value as EMV_KERNELID_EMV.
	 */
	public static final int EMV_KERNELID_EMV = 0;
	public static final int EMV_KERNELID_EMVCTLess = 1;
	public static final int EMV_KERNELID_MASTER = 2;
	public static final int EMV_KERNELID_VISA = 3;
	public static final int EMV_KERNELID_AMEX = 4;
	public static final int EMV_KERNELID_JCB = 5;
	public static final int EMV_KERNELID_DISCOVER = 6;
	public static final int EMV_KERNELID_PBOC = 7;
	public static final int EMV_KERNELID_UNIVERSAL = 0;

	public static final int EMV_KERNELID_NSICC = 0xda;
	public static final int EMV_KERNELID_DEFINE = 0xde;

	/**
	 * Flow type codes of the kind passed as manageAID's flowType.
	 */
	public static final int EMV_FLOWTYPE_EMV = 1;
	public static final int EMV_FLOWTYPE_ECASH = 3;

	public static final int EMV_FLOWTYPE_QPBOC = 17;
	public static final int EMV_FLOWTYPE_PBOC_CTLESS = 18;
	public static final int EMV_FLOWTYPE_MSD = 19;
	public static final int EMV_FLOWTYPE_MSD_LEGACY = 20;
	public static final int EMV_FLOWTYPE_QVSDC = 33;
	public static final int EMV_FLOWTYPE_WAVE2 = 34;

	public static final int EMV_FLOWTYPE_M_CHIP = 49;
	public static final int EMV_FLOWTYPE_M_STRIPE = 50;
	public static final int EMV_FLOWTYPE_J_EMV = 51;
	public static final int EMV_FLOWTYPE_J_MAG = 52;
	public static final int EMV_FLOWTYPE_J_LEGACY = 53;

	public static final int EMV_FLOWTYPE_A_XP2_EMV = 66;
	public static final int EMV_FLOWTYPE_A_XP2_MS = 65;
	public static final int EMV_FLOWTYPE_A_XPM_EMV = 68;
	public static final int EMV_FLOWTYPE_A_XPM_MS = 67;

	public static final int EMV_FLOWTYPE_D_DPAS_EMV = 82;
	public static final int EMV_FLOWTYPE_D_DPAS_MS = 81;
	public static final int EMV_FLOWTYPE_D_ZIP = 83;

	public static final int EMV_ACTION_AAC = 0;
	public static final int EMV_ACTION_TC = 1;
	public static final int EMV_ACTION_ARQC = 2;

	public static final int EMV_CVMFLAG_NOCVM = 0;
	public static final int EMV_CVMFLAG_OFFLINEPIN = 1;
	public static final int EMV_CVMFLAG_ONLINEPIN = 2;
	public static final int EMV_CVMFLAG_SIGNATURE = 3;
	public static final int EMV_CVMFLAG_OLPIN_SIGN = 4;
	public static final int EMV_CVMFLAG_CDV = 5;
	public static final int EMV_CVMFLAG_CCV = 6;
	public static final int EMV_CVMFLAG_CERTIFICATE = 0x11;
	public static final int EMV_CVMFLAG_ECASHPIN = 0x21;

	public static final int EMV_SERVETYPE_GOOD = 0;
	public static final int EMV_SERVETYPE_CASH = 1;
	/**
	 * An alias that carries the same value as EMV_SERVETYPE_GOOD.
	 */
	public static final int EMV_SERVETYPE_SERVICE = EMV_SERVETYPE_GOOD;
	public static final int EMV_SERVETYPE_CASHBACK = 9;
	public static final int EMV_SERVETYPE_REFUND = 0x20;

	public static final int EMV_FLAG_NORMAL = 0;
	public static final int EMV_FLAG_SHOW_CARD_AGAIN = 0x01;
	public static final int EMV_FLAG_ISS_SCRIPT_UPDATE = 0x02;
	public static final int EMV_FLAG_EXECUTE_CDCVM = 0x03;

	public static final int CERT_TYPE_IDENTITY_CARD = 0;
	public static final int CERT_TYPE_MILITARY_CARD = 1;
	public static final int CERT_TYPE_PASSPORT = 2;
	public static final int CERT_TYPE_ENTRY_PERMIT = 3;
	public static final int CERT_TYPE_TEMPORARY_IDCARD = 4;
	public static final int CERT_TYPE_OTHERS = 5;

	public static final int DOL_TYPE_DDOL = 0x01;
	public static final int DOL_TYPE_TDOL = 0x02;
	public static final int DOL_TYPE_UDOL = 0x03;

	public static final int EMV_MSGID_APPROVED = 3;
	public static final int EMV_MSGID_DECLINED = 7;
	public static final int EMV_MSGID_APPROVED_SIGN = 26;
	public static final int EMV_MSGID_AUTH_WAIT = 27;
	public static final int EMV_MSGID_ERR_OTH_CARD = 28;
	public static final int EMV_MSGID_INSERT_CARD = 29;
	public static final int EMV_MSGID_CLEAR_DISPLAY = 30;
	public static final int EMV_MSGID_ICC_ACCOUNT = 31;
	public static final int EMV_MSGID_SEE_PHONE = 32;
	public static final int EMV_MSGID_TRY_AGAIN = 33;
	public static final int EMV_MSGID_READCARD_OK = 23;
	public static final int EMV_MSGID_PCII = 0xf1;
	public static final int EMV_MSGID_UNMATCH_PAN = 0xf2;
	public static final int EMV_MSGID_READ_CARD_FAIL = 0xf3;
	public static final int EMV_MSGID_ONLINE_ODA_RESULT = 0xf4;

	/**
	 * Result codes compared against by execute and transferEMV. Besides kernel codes, execute can
	 * itself return 0 for an empty reply and 1 for a RequestException or an empty transfer reply.
	 */
	public static final int EMV_RESULT_NORMAL = 0;
	public static final int EMV_RESULT_BUSY = 0xee01;
	public static final int EMV_RESULT_NOAPP = 0xee02;
	public static final int EMV_RESULT_NOPUBKEY = 0xee03;
	public static final int EMV_RESULT_EXPIRY = 0xee04;
	public static final int EMV_RESULT_FLASHCARD = 0xee06;
	public static final int EMV_RESULT_STOP = 0xee07;
	public static final int EMV_RESULT_REPOWERICC = 0xee08;
	public static final int EMV_RESULT_REFUSESERVICE = 0xee09;
	public static final int EMV_RESULT_CARDLOCK = 0xee0a;
	public static final int EMV_RESULT_APPLOCK = 0xee0b;
	public static final int EMV_RESULT_EXCEED_CTLMT = 0xee0c;
	public static final int EMV_RESULT_APDU_ERROR = 0xee0d;
	public static final int EMV_RESULT_APDU_STATUS_ERROR = 0xee0e;
	public static final int EMV_RESULT_ALL_FLASH_CARD = 0xee0f;

	public static final int EMV_L1_ERR_TIMEOUT = 1;
	public static final int EMV_L1_ERR_TRANSMISSION = 2;
	public static final int EMV_L1_ERR_PROTOCOL = 3;

	public static final int EMV_L2_ERR_ICC_DATA_MISS = 1;
	public static final int EMV_L2_ERR_CAM_FAILED = 2;
	public static final int EMV_L2_ERR_ICC_STATUS = 3;
	public static final int EMV_L2_ERR_PARSING = 4;
	public static final int EMV_L2_ERR_MAX_EXCEEDED = 5;
	public static final int EMV_L2_ERR_ICC_DATA = 6;
	public static final int EMV_L2_ERR_MAG_NOT_SUP = 7;
	public static final int EMV_L2_ERR_NO_PPSE = 8;
	public static final int EMV_L2_ERR_PPSE_FAULT = 9;
	public static final int EMV_L2_ERR_NO_CAND_AID = 10;
	public static final int EMV_L2_ERR_TERM_DATA = 15;

	public static final int EMV_L3_ERR_TIMEOUT = 1;
	public static final int EMV_L3_ERR_STOP = 2;
	public static final int EMV_L3_ERR_AMOOUNT = 3;

	public static final int EMV_INS_APPSELECT_DATA = 0xc1;
	public static final int EMV_INS_SET_TORN = 0xa1;
	public static final int EMV_INS_GET_TORN = 0xb1;
	public static final int EMV_INS_DISPLAY = 0xa2;
	public static final int EMV_INS_DEL_TORN = 0xd1;
	public static final int EMV_INS_CLOSERF = 0xa4;
	public static final int EMV_INS_TLVDATA = 0xa3;
	public static final int EMV_INS_DBLOG = 0xdb;
	public static final int EMV_INS_SET_FAIL_WATER = 0xa5;
	public static final int EMV_INS_DEL_FAIL_WATER = 0xa6;

	/**
	 * Signal ids for sendSignal; only EMV_SIGNAL_ACT adds the device type and name to the parcel.
	 */
	public static final int EMV_SIGNAL_ACT = 1;
	public static final int EMV_SIGNAL_ACT_GPO = 0x11;
	public static final int EMV_SIGNAL_NEXT = 2;
	public static final int EMV_SIGNAL_CLEAN = 0xc0;
	public static final int EMV_SIGNAL_STOP = 0xf0;

	/**
	 * Flag values of the kind passed as the flag parameter of the manage methods.
	 */
	public static final int EMV_FLAG_ADD = 1;
	public static final int EMV_FLAG_DELETE = 2;
	public static final int EMV_FLAG_CLEAR = 3;
	/**
	 * Values for switchDebug, sent unchanged as its single int parameter.
	 */
	public static final int DEBUG_MODE_AFTERTRANS = 1;
	public static final int DEBUG_MODE_REALTIME = 2;
	public static final int DEBUG_MODE_CLOSE = 3;

}
