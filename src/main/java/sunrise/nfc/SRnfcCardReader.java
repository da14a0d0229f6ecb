/*
 * Reads a resident ID card through the phone's NFC controller. The host turns on reader mode with
 * EnableSystemNFCMessage, and passes each tag to isNFC, which keeps its type-B channel in nfcCard.
 * readIDCardByJson then starts NfcIdCardReader, which calls back openId, authId and readInfo and
 * reports through handlerMessage, handlerError and readIDSuccess, each posted to the Handler. A
 * static background thread authenticates again and again while no read is running, until
 * stopInitThread is called.
 */
package sunrise.nfc;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Handler;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.NfcIdCardReader;
import com.renletro.icardreader.tools.ReaderHost;
import com.renletro.nfc.Reader;
import com.renletro.reader.AuthHelper;
import com.renletro.reader.DeviceHelper;
import com.renletro.reader.Logger2;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.ReaderManager;
import com.renletro.reader.pos.IPOSCardReader;

import java.util.Arrays;
import java.util.Map;

import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;

/**
 * 手机NFC读身份证: the phone's NFC controller (reader mode, type B) reaches the card, NfcIdCardReader
 * relays it to the decode server; results go to the Handler like the other readers.
 */
public class SRnfcCardReader implements ReaderHost {

	private static final String TAG = "SRnfcCardReader";
	/**
	 * There is at most one thread per process, so instances created later reuse the thread of the
	 * first one, which keeps using that instance's config.
	 */
	private static volatile Thread initThread = null;
	private static final Object INIT_THREAD_LOCK = new Object();
	/**
	 * Set while a read runs so that the background thread skips authenticating; cleared by
	 * readIDSuccess and handlerError.
	 */
	private static boolean isReadingID = false;

	private final Handler mHandler;
	private final Activity mActivity;
	private final ReaderConfig mManagerInfo;
	private final Reader nfcReader = new Reader();
	private final NfcIdCardReader nfcIDCardReader;
	private final NfcCard nfcCard = new NfcCard();
	private Map<Integer, String> errorMap;
	/**
	 * The highest value forwarded for event 10001 in the current read; -1 lets the first value
	 * through.
	 */
	private int progressTemp = -1;

	public SRnfcCardReader(Handler handler, Activity activity) {
		mHandler = handler;
		mActivity = activity;
		ReaderManager.init(activity);
		ReaderConfig config = ReaderManager.getInstance().getConfig();
		mManagerInfo = config != null ? config : new ReaderConfig();
		errorMap = DeviceHelper.getErrorMap();
		nfcIDCardReader = new NfcIdCardReader(this);
		// For any reader type but NFC, the instance is built without a region and without the
		// background thread.
		if (CommonUtil.getInstance().getReaderType() != ReaderType.NFC) {
			return;
		}
		mManagerInfo.setRegion(DeviceHelper.INSTANCE.getRegionCode(activity));
		if (initThread == null) {
			initThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends once stopInitThread replaces initThread, because it checks
					// that it is still the thread stored there.
					while (initThread == Thread.currentThread()) {
						if (!isReadingID) {
							mManagerInfo.setReadMode(0);
							AuthHelper.INSTANCE.forceAuth = true;
							int authRes = AuthHelper.INSTANCE.authenticate(mManagerInfo);
							if (authRes != 0) {
								Logger2.error(TAG, "authRes err: " + authRes);
							}
						}
						synchronized (INIT_THREAD_LOCK) {
							try {
								// The wait is cut short by stopInitThread's notify or interrupt;
								// otherwise the next pass starts after INIT_THREAD_WAIT_TIME.
								INIT_THREAD_LOCK.wait(CommonUtil.INIT_THREAD_WAIT_TIME);
							} catch (InterruptedException ignored) {
							}
						}
					}
				}
			});
			initThread.start();
		}
	}

	public static void stopInitThread() {
		if (initThread != null) {
			Thread thread = initThread;
			// The field is cleared before waking the thread, so the woken loop sees the change and
			// exits.
			initThread = null;
			thread.interrupt();
			synchronized (INIT_THREAD_LOCK) {
				INIT_THREAD_LOCK.notify();
			}
		}
	}

	/** 开启NFC读卡模式 (type B); tags go to the callback. */
	public void EnableSystemNFCMessage(NfcAdapter.ReaderCallback callback) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
		// A phone without NFC, or a null callback, leaves reader mode off.
		if (adapter != null && callback != null) {
			// Only type-B tags are polled, and the NDEF check is skipped.
			adapter.enableReaderMode(mActivity, callback,
					NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
		}
	}

	public void DisableSystemNFCMessage() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
		if (adapter != null) {
			adapter.disableReaderMode(mActivity);
		}
		// The tag held from the last card is closed when reader mode is turned off.
		nfcCard.close();
	}

	/** Keeps the tag when it is a type-B card (the resident ID card). */
	public boolean isNFC(Tag tag) {
		NfcB nfcB = tag == null ? null : NfcB.get(tag);
		// The card held before is closed before being replaced; a null tag, or one without type B,
		// leaves nfcB null and returns false.
		nfcCard.close();
		nfcCard.nfcB = nfcB;
		return nfcB != null;
	}

	public void readIDCardByJson() {
		// JSON mode makes readIDSuccess post the decoded text instead of the IdentityCardZ object.
		CommonUtil.getInstance().setReturnJSON(true);
		if (CommonUtil.getInstance().getReaderType() != ReaderType.NFC) {
			// Without the NFC reader type, error -100 is posted and no read starts.
			handlerError(-100);
			return;
		}
		isReadingID = true;
		CommonUtil.getInstance().setFileLog(false);
		// The progress filter is reset so that the new read's first value is forwarded.
		progressTemp = -1;
		nfcIDCardReader.startReading();
	}

	public String getMsgIDInfo() {
		return nfcIDCardReader.getDecodedText();
	}

	@Override
	public byte[] openId() {
		return nfcReader.openId(nfcCard);
	}

	@Override
	public byte[] authId(byte[] tx) {
		return nfcReader.authId(nfcCard, tx);
	}

	@Override
	public byte[] readInfo(byte[] tx) {
		return nfcReader.readInfo(nfcCard, tx);
	}

	@Override
	public void handlerError(int errCode) {
		isReadingID = false;
		// The code goes in what, arg1 and arg2 alike, and errorMap's text for it (null when the
		// map has none) is sent as obj.
		mHandler.obtainMessage(errCode, errCode, errCode, errorMap.get(errCode)).sendToTarget();
	}

	@Override
	public void handlerMessage(int event, Object detail) {
		if (event == 10001) {
			// Event 10001 is forwarded only when its value exceeds the last one forwarded: 5, 5,
			// 3, 8 send 5 and 8.
			if ((int) detail <= progressTemp) {
				return;
			}
			progressTemp = (int) detail;
		}
		mHandler.obtainMessage(event, event, event, detail).sendToTarget();
	}

	@Override
	public ReaderConfig getManagerInfo() {
		return mManagerInfo;
	}

	@Override
	public Context getmContext() {
		return mActivity;
	}

	@Override
	public void readIDSuccess(IdentityCardZ data) {
		isReadingID = false;
		// The success message uses code 0.
		mHandler.obtainMessage(0, 0, 0, CommonUtil.getInstance().isReturnJSON() ? getMsgIDInfo() : data).sendToTarget();
	}

	/** The tag's type-B channel as the RF reader that com.renletro.nfc.Reader talks to. */
	private static class NfcCard implements IPOSCardReader {
		NfcB nfcB;

		@Override
		public byte[] transceive(byte[] apdu) {
			try {
				// The tag is connected on first use; any failure, including no tag being held, is
				// logged and returns null.
				if (!nfcB.isConnected()) {
					nfcB.connect();
				}
				byte[] resp = nfcB.transceive(apdu);
				// The card's answer is returned one zero byte longer: 10 bytes received give 11
				// returned.
				return resp == null ? null : Arrays.copyOf(resp, resp.length + 1);
			} catch (Exception e) {
				Logger2.error(TAG, "transceive err: " + e.getMessage());
				return null;
			}
		}

		void close() {
			try {
				if (nfcB != null) {
					nfcB.close();
				}
			} catch (Exception ignored) {
			}
		}

		@Override
		public boolean isConnected() {
			return nfcB != null && nfcB.isConnected();
		}

		@Override
		public String getDeviceId(Context context) {
			return DeviceHelper.getDeviceId(context);
		}

		@Override
		public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
			// Reports that a card is present whenever isNFC has stored a type-B tag; the callback
			// is not used.
			return nfcB != null;
		}

		@Override
		public void stopFindIDCard() {
		}

		@Override
		public boolean findICCard() {
			return false;
		}

		@Override
		public void stopFindICCard() {
		}

		@Override
		public void init() {
		}

		@Override
		public boolean icCardPowerOn() {
			return false;
		}

		@Override
		public byte[] icCardTransmitApdu(byte[] apdu) {
			return null;
		}

		@Override
		public void icCardPowerOff() {
		}
	}
}
