/*
 * Wraps the terminal's card reader for magnetic stripe, contact IC, contactless RF and PSAM cards
 * behind one lazily created instance. readCard and startSearchCard reset the shared state,
 * register a MyCardSearchedListener, open the selected channels and poll every 10 ms until that
 * listener sets mCardFound, a cancel call raises mIsReadCardCanceled, or the time limit passes.
 * After a card is found, readCard either reads stripe data or runs the EMV flow, then fills
 * mCardInfo. Most other methods forward one command to CardReaderHelper and map its status word:
 * 0x9000 becomes 0, any other word is returned as is, no response gives 1 and rejected arguments
 * give 2.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.os.SystemClock;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.inner.helper.CardReaderHelper;
import com.cylalix.smartpos.tysmartposapi.inner.helper.EmvHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderDevice;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.Arrays;
import java.util.Locale;

public class CardReaderDeviceImpl extends BasePos implements CardReaderDevice {
	private final String TAG = "CardReaderDeviceImpl";
	/**
	 * Single shared instance, built on the first getInstance call and reused by every later
	 * caller.
	 */
	private static CardReaderDeviceImpl cardReaderDevice;
	/**
	 * Result of the current or last readCard/startSearchCard; each of them replaces it with a
	 * fresh object, the listener callbacks and readCardInfo fill it, and getMagCardData writes
	 * into it again.
	 */
	private CardInfo mCardInfo;
	/**
	 * Channels that readCard opens and closes; changed only through setReadCardConfig, while
	 * startSearchCard takes its own flags.
	 */
	private boolean mAllowMsr = true, mAllowIc = true, mAllowRf = true;
	/**
	 * Raised by cancelReadCard and stopSearchCard to end a wait loop, and by readCardInfo itself
	 * around opening and closing the reader.
	 */
	private boolean mIsReadCardCanceled = false;

	//CCID对象
	private final CardReaderHelper mCardReaderHelper;
	private final EmvHelper mEmvHelper;

	/**
	 * Set by the first callback that detects a card and polled without the lock by the wait loops;
	 * volatile so the polling thread sees the write.
	 */
	private volatile boolean mCardFound = false;
	/**
	 * Serialises the three callbacks so only the first detected card is recorded and later ones
	 * return early.
	 */
	private final Object cardDetectLock = new Object();

	private CardReaderDeviceImpl(){
		super();

		// Both helpers are fetched with the device and terminal APIs from BasePos, so the base
		// constructor must run first.
		mCardReaderHelper = CardReaderHelper.getInstance(getDeviceApi(), getTerminalApi());
		mEmvHelper = EmvHelper.getInstance(getDeviceApi(), getTerminalApi(), getContext());
	};

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check stops two threads that both saw null from each building one.
	 */
	public static CardReaderDeviceImpl getInstance(){
		if(cardReaderDevice == null){
			synchronized (CardReaderDeviceImpl.class) {
				if(cardReaderDevice == null){
					cardReaderDevice = new CardReaderDeviceImpl();
				}
			}
		}
		return cardReaderDevice;
	}

	/**
	 * Receives detection events from CardReaderHelper; each handler closes the channels the
	 * detected card does not use, tags mCardInfo with its type code ('01' stripe, '02' contact,
	 * '03' contactless) and sets mCardFound.
	 */
	class MyCardSearchedListener implements TYCardSearchedListener{
		@Override
		public void onICCardSearched(int status) {
			synchronized (cardDetectLock) {
				if(mCardFound){//已经有刷卡动作
					return;
				}

				TYLog.i(TAG, "found ic card!!!");

				// Contact card seen: RF and stripe are shut so no second card is reported, while
				// the IC channel stays open for the EMV flow.
				closeChannel(false, true, true);

				if(mCardInfo != null) {
					mCardInfo.setCardType("02");
					mCardInfo.setCardStatus(status);
				}

				mCardFound = true;
			}

		}

		@Override
		public void onRFCardSearched(int status) {
			synchronized (cardDetectLock) {
				if(mCardFound){//已经有刷卡动作
					return;
				}

				TYLog.i(TAG, "found rf card!!!");

				closeChannel(true, false, true);

				if(mCardInfo != null) {
					mCardInfo.setCardType("03");
					mCardInfo.setCardStatus(status);
				}

				mCardFound = true;

			}
		}

		@Override
		public void onMAGCardSearched(byte[] data) {
			synchronized (cardDetectLock) {
				if(mCardFound){//已经有刷卡动作
					return;
				}

				// Byte 2 of the stripe event equal to 1 marks a good swipe; any other value only
				// logs, leaves mCardFound false, and the wait loop keeps polling.
				if(data[2]==1)
				{
					TYLog.i(TAG, "found mag card!!!");

					closeChannel(true, true, true);

					if(mCardInfo != null) {
						mCardInfo.setCardType("01");
					}

					mCardFound = true;
				}
				else
				{
					TYLog.e(TAG, "onSearchMagCard error!!!");
				}

			}
		}
		
	}

	/**
	 * Maps a detected card's type and status to startSearchCard's result using only status modulo
	 * 16: contact 0→17, 1→16, 3→18; contactless 0→33, 2→32; stripe cards and all other values give
	 * 0. For example an IC status of 0x13 (19) gives 19%16 = 3 and so 18. A negative status leaves
	 * a negative remainder and also gives 0.
	 */
	private int checkCardStatus(String cardType,int status){
		int rsp= 0;
		if("01".equals(cardType)){//磁条卡不判断状态
		}else if("02".equals(cardType)){//IC接触式
			if(status%16 == 0){
				rsp = 17;
			}
			if(status%16 == 1){
				rsp = 16;
			}
			if(status%16 == 3){
				rsp = 18;
			}
		}else if("03".equals(cardType)){//RF非接式
			if(status%16 == 0){
				rsp = 33;
			}
			if(status%16 == 2){
				rsp = 32;
			}
		}
		
		return rsp;
	}

	/**
	 * 关闭通道
	 */
	private void closeChannel(boolean closeIcChannel,boolean closeRfChannel,boolean closeMagChannel) {
		if(getDeviceApi() != null)
		{
			if(closeIcChannel) {
				TYLog.i(TAG, "Close IC");
				getDeviceApi().closeIC();
			}

			if(closeRfChannel) {
				TYLog.i(TAG, "Close RF");
				getDeviceApi().closeNFC();
			}

			if(closeMagChannel) {
				TYLog.i(TAG, "Close MAG");
				getDeviceApi().closeMsc();
			}
		}
	}

	/**
	 * Delegates to the synchronized readCardInfo, so concurrent readCard calls on this instance
	 * run one after another.
	 */
	@Override
	public CardInfo readCard(String amount, String tradeTime, byte channel, byte mode, CardReaderListener mTYDeviceActionListener,
			Object...args) {
		return readCardInfo(amount, tradeTime, channel, mode, mTYDeviceActionListener, args);
	}

	private synchronized CardInfo readCardInfo(String amount, String tradeTime, byte channel, byte mode,
                                               CardReaderListener mTYDeviceActionListener, Object...args){

		// Response code '00' with status '00' means success; on failure the code is '01' and the
		// status tells why: 01 timeout, 02 cancelled, 03 no card type, 04 stripe read failed, 05
		// EMV failed, 06 bad amount length, 07 bad time length, 08 reader not opened, 09 unknown,
		// 10 exception.
		mCardInfo = new CardInfo();

		// Amount may be at most 12 characters and is later parsed with Long.parseLong; tradeTime
		// must be exactly 14 characters. These checks run before the try block, so a null argument
		// throws instead of returning a code.
		if (!(amount.length() <= 12)) {
			TYLog.e(TAG, "传入的交易金额长度不对！");
			mCardInfo.setResponseCode("01");
			mCardInfo.setResponseStatus("06");
			return mCardInfo;
		}
		if (!(tradeTime.length() == 14)) {
			TYLog.e(TAG, "传入的交易时间不对！");
			mCardInfo.setResponseCode("01");
			mCardInfo.setResponseStatus("07");
			return mCardInfo;
		}

		try {
			mCardFound = false;
			// Stays raised while the reader is reset and reopened; if openReader fails the method
			// returns with it still raised, and it is cleared only once opening succeeded.
			mIsReadCardCanceled = true;//在openReader之前，置标记

			if(mCardReaderHelper != null) {
				// Closing first drops any channels left open by an earlier search before the new
				// listener is attached.
				mCardReaderHelper.closeReader(mAllowMsr, mAllowIc, mAllowRf);
			}

			if(mCardReaderHelper != null) {
				// A fresh listener per call; it writes into the mCardInfo created above.
				mCardReaderHelper.setCardSearchedListener(new MyCardSearchedListener());
			}

			// With a null helper this check is skipped and the wait loop still runs, ending only
			// by timeout or cancel.
			if(mCardReaderHelper != null && !mCardReaderHelper.openReader(mAllowMsr,mAllowIc,mAllowRf))
			{
				mCardInfo.setResponseCode("01");
				mCardInfo.setResponseStatus("08");

				if(mTYDeviceActionListener!=null){
					mTYDeviceActionListener.onReadCard(mCardInfo);
				}

				return mCardInfo;
			}

			mIsReadCardCanceled = false;//与openReader之后，置标记
			
			long lastTime = System.currentTimeMillis();
	        // Mode is the wait in seconds, e.g. mode 30 gives 30000 ms; the loop polls every 10 ms
	        // and leaves on timeout, a detected card, or a cancel from another thread.
	        long endTime = mode * 1000;
	        boolean isTimeOut = false;
	        while (!isTimeOut && !mCardFound && !mIsReadCardCanceled) {
	            if ((System.currentTimeMillis() - lastTime) > endTime) {
	                isTimeOut = true;
	                continue;
	            }
	            Thread.sleep(10);
	        }

			// Timeout is tested before cancel and found, so a detection that lands in the same
			// poll as the limit still reports timeout.
			if(isTimeOut)
			{
				TYLog.e(TAG, "刷卡超时");

				mCardInfo.setResponseCode("01");
				mCardInfo.setResponseStatus("01");

				//超时了
				if(mTYDeviceActionListener!=null) {
					mTYDeviceActionListener.onReadCard(mCardInfo);
				}
			}
			else
			{
				if (mIsReadCardCanceled) {
					TYLog.e(TAG, "刷卡取消");

					mCardInfo.setResponseCode("01");
					mCardInfo.setResponseStatus("02");
					if (mTYDeviceActionListener != null) {
						mTYDeviceActionListener.onReadCard(mCardInfo);
					}
				} else if (mCardFound) {
					String defaultPW = null;
					// An optional first argument, given as a String or as bytes turned into a hex
					// string, is passed on to subCommonGetMscData and subCommonEncTrack2Data;
					// anything else leaves it null.
					if (args != null && args.length > 0) {
						if (args[0] instanceof String) {
							defaultPW = (String) args[0];
						} else if (args[0] instanceof byte[]) {
							defaultPW = GPMethods.bytesToHexString((byte[]) args[0]);
						}
					}

					String type = mCardInfo.getCardType();
					TYLog.i(TAG,"寻到卡");

					// The type is reported before any data is read so the caller can react, for
					// example by calling cancelReadCard, which the check below honours.
					if(mTYDeviceActionListener!=null) {
						mTYDeviceActionListener.onReadCardType(mCardInfo);
					}

					//若是已经取消了 则返回获取到卡片类型
					if (mIsReadCardCanceled) {
						TYLog.e(TAG, "刷卡取消");

						mCardInfo.setResponseCode("01");
						mCardInfo.setResponseStatus("02");
						if (mTYDeviceActionListener != null) {
							mTYDeviceActionListener.onReadCard(mCardInfo);
						}
						return mCardInfo;
					}

					// A type other than null, '01', '02' or '03' matches no branch, so no
					// onReadCard is sent and the response fields stay unset.
					if (type == null) {
						TYLog.e(TAG, "获取卡片类型失败");

						mCardInfo.setResponseCode("01");
						mCardInfo.setResponseStatus("03");
						if (mTYDeviceActionListener != null) {
							mTYDeviceActionListener.onReadCard(mCardInfo);
						}
					} else if (type.equals("01")) {//mag

						TYLog.i(TAG, "准备读取磁条卡信息");

						// Stripe data is requested from the helper after the listener has already
						// closed the stripe channel.
						com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo info = mCardReaderHelper != null ?
								mCardReaderHelper.subCommonGetMscData(defaultPW, (byte) 0) : null;

						if (info == null || info.getCardNumber() == null) {
							TYLog.e(TAG, "磁条卡信息读取失败");
							mCardInfo.setResponseCode("01");
							mCardInfo.setResponseStatus("04");
						}else {
							TYLog.i(TAG, "成功获取磁条卡数据");
							//成功
							mCardInfo.setCardNo(info.getCardNumber());
							mCardInfo.setCardValidThru(info.getExpiryDate());
							mCardInfo.setEncTrack1(info.getEncTrack1Ex());
							mCardInfo.setEncTrack2(info.getEncTrack2Ex());
							mCardInfo.setEncTrack3(info.getEncTrack3Ex());
							mCardInfo.setResponseCode("00");
							mCardInfo.setResponseStatus("00");
							mCardInfo.setServiceCode(info.getServiceCode());
						}
						if (mTYDeviceActionListener != null) {
							mTYDeviceActionListener.onReadCard(mCardInfo);
						}
					} else if (type.equals("02") || type.equals("03")) {//emv
						if (type.equals("02")) {
							TYLog.i(TAG, "准备读取IC卡信息");
						} else if (type.equals("03")) {
							TYLog.i(TAG, "准备读取非接卡信息");
						}

						TYLog.i(TAG, "before process");
						TYLog.i(TAG, "cardType:" + type + "\namount:" + amount + "\ntradeTime:" + tradeTime);

						int ret = -1;
						if (mEmvHelper != null) {
							// EMV channel 0 is contact and 1 contactless; a non-numeric amount
							// makes parseLong throw, which ends in status '10'.
							int channelType = type.equals("02") ? 0 : 1;
							ret = mEmvHelper.emvProcess(channelType,  Long.parseLong(amount), tradeTime);
						} else
							TYLog.e(TAG, "EmvHelper is null!");

						TYLog.i(TAG, "emv result:" + ret);

						TYLog.i(TAG, "after process");

						// EMV results 0 and 1 are both treated as success; every other value,
						// including -1 when no EmvHelper exists, gives status '05'.
						if (ret == 0 || ret == 1) {
							// These EMV tags are fetched as one TLV list and later stored
							// hex-encoded through setIcData55.
							int[] tags = {0x9f26,0x9f37,0x9f36,0x82,0x9f10,0x95,0x9f33,0x9f02,0x9a,0x9c,0x5f2a,0x9f27,0x9f1a,0x9f03};
							byte[] ds = getEMVDevice().getTlvList(tags);
							byte[] data57 = getEMVDevice().getTlv(0x57);
							byte[] data5f34 = getEMVDevice().getTlv(0x5f34);
							byte[] data5a = getEMVDevice().getTlv(0x5a);
							byte[] data5f20 = getEMVDevice().getTlv(0x5F20);

							// Tag 57 comes back with its 1-byte tag and 1-byte length, so dropping
							// 4 hex characters leaves only the track 2 value.
							String ds57 = data57 != null ? GPMethods.bytesToHexString(data57).substring(4) : null;
							TYLog.i(TAG, "tracks2 length:" + (ds57 != null ? ds57.length() : 0));

							if (ds57 != null) {
								CommandResponseData encTrack2Data = null;
								if (mCardReaderHelper != null) {
									encTrack2Data = mCardReaderHelper.subCommonEncTrack2Data(defaultPW, ds57);
								}

								TYLog.i(TAG, "statusCode:" + (encTrack2Data != null ? encTrack2Data.getStatusCode() : null));

								// The encrypted track is stored only when the helper answers
								// 0x9000; otherwise encTrack2 stays unset and the read still
								// succeeds.
								if (encTrack2Data != null && encTrack2Data.getStatusCode() == 0x9000) {
									String encTrack2 = (String) encTrack2Data.getData();
									TYLog.i(TAG, "encTracks2:" + encTrack2);

									mCardInfo.setEncTrack2(encTrack2);
								}
							}

							// Tag 5A also carries one tag byte and one length byte, stripped the
							// same way.
							String cardNO = data5a != null ? GPMethods.bytesToHexString(data5a).substring(4) : null;
							TYLog.i(TAG, "original card number length:" + (cardNO != null ? cardNO.length() : 0));
							// 0x5a可能带F填充，去掉
							if (cardNO != null && cardNO.toUpperCase(Locale.getDefault()).endsWith("F")) {
								cardNO = cardNO.substring(0, cardNO.length() - 1);
							}
							mCardInfo.setCardNo(cardNO);

							String icData = GPMethods.bytesToHexString(ds);
							mCardInfo.setIcData55(icData);

							if (data5f34 != null && data5f34.length > 3) {
								// Skips the 2-byte tag and 1-byte length of 5F34 and turns the
								// remaining bytes into a number; odd-length results get a leading
								// zero, so a value of 1 becomes '01'.
								String cardSeq = GPMethods.bytes2Int(Arrays.copyOfRange(data5f34, 3, data5f34.length)) + "";
								cardSeq = cardSeq.length() % 2 == 1 ? "0" + cardSeq : cardSeq;
								mCardInfo.setCardSequence(cardSeq);
							}

							// Expiry is the first four characters after the lowercase 'd'
							// separator in the track 2 hex string, e.g. '...d1234...' gives
							// '1234'; with no 'd' the index throws and the catch reports status
							// '10'.
							String expireDate = ds57 != null ? ds57.split("d")[1].substring(0, 4) : null;
							mCardInfo.setCardValidThru(expireDate);

							TYLog.i(TAG, "card type:" + mCardInfo.getCardType());
							mCardInfo.setResponseCode("00");
							mCardInfo.setResponseStatus("00");

							// 5F20 comes back with its 2-byte tag and 1-byte length, like 5F34 above.
							if(data5f20!=null && data5f20.length > 3)
								mCardInfo.setCardHolderName(new String(data5f20, 3, data5f20.length - 3, "GBK"));
						} else {
							TYLog.e(TAG, "emv流程失败");
							mCardInfo.setResponseCode("01");
							mCardInfo.setResponseStatus("05");
						}

						if (mTYDeviceActionListener != null) {
							mTYDeviceActionListener.onReadCard(mCardInfo);
						}
					}
				} else {
					TYLog.d(TAG, "未知情况");
					mCardInfo.setResponseCode("01");
					mCardInfo.setResponseStatus("09");
					if (mTYDeviceActionListener != null) {
						mTYDeviceActionListener.onReadCard(mCardInfo);
					}
				}
			}
		} catch (Exception e) {
			mCardInfo.setResponseCode("01");
			mCardInfo.setResponseStatus("10");
			if(mTYDeviceActionListener!=null){
				mTYDeviceActionListener.onReadCard(mCardInfo);
			}
			e.printStackTrace();
		}

		mIsReadCardCanceled = true;//在closeReader之前，置标记

		// Every path past the argument checks ends here except the early returns for an open
		// failure and for a cancel after onReadCardType, which leave the reader as it is.
		if(mCardReaderHelper != null) {
			mCardReaderHelper.closeReader(mAllowMsr, mAllowIc, mAllowRf);
		}
        
        return mCardInfo;
	}

	/**
	 * Returns 0 when the helper answers 0x9000, the raw status word otherwise, and 1 when there is
	 * no helper or no response; most int-returning commands below use the same mapping.
	 */
	@Override
	public int active() {
		int ret = 1;

		CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.active() : null;

		if(responseData != null)
		{
			int statusWord = responseData.getStatusCode();
			ret = statusWord == 0x9000 ? 0 : statusWord;
		}

		return ret;
	}

	@Override
	public boolean cancelReadCard() {
		try {
			if(mCardReaderHelper != null) {
				mIsReadCardCanceled = true;

				//关闭卡通道
				mCardReaderHelper.closeReader(true, true, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public int closePSAMCard(int no) {
		int ret = 1;

		// PSAM slots are numbered 1 to 3; any other number gives 2 without contacting the reader.
		if(no != 1 && no != 2 && no != 3)
		{
			TYLog.e(TAG, "closePSAMCard params error !");

			ret = 2;
		}
		else
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.closePSAMCard(no) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				ret = statusWord == 0x9000 ? 0 : statusWord;
			}
		}

		return ret;
	}

	@Override
	public int decreaseValue(int no, int block, int value) {
		int ret = 1;

		// A negative sector, block or value gives 2; zero is accepted.
		if(no >= 0 && block >= 0 && value >= 0)
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.decreaseValue(no, block, value) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				ret = statusWord == 0x9000 ? 0 : statusWord;
			}
		}
		else
		{
			TYLog.e(TAG, "decreaseValue params error !");

			ret = 2;
		}

		return ret;
	}

	@Override
	public com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo getMagCardData(Object... args) {
		String defaultPW = null;

		com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo info = null;

		if (args != null && args.length > 0) {
			if (args[0] instanceof String) {
				defaultPW = (String) args[0];
			} else if (args[0] instanceof byte[]) {
				defaultPW = GPMethods.bytesToHexString((byte[]) args[0]);
			}
		}

		if(mCardReaderHelper != null) {
			info = mCardReaderHelper.subCommonGetMscData(defaultPW, (byte) 0);
		}

		if (info == null || info.getCardNumber() == null) {
			TYLog.e(TAG, "磁条卡信息读取失败");
			mCardInfo.setResponseCode("01");
			mCardInfo.setResponseStatus("04");
		}else {
			TYLog.e(TAG, "成功获取磁条卡数据");
			//成功
			mCardInfo.setCardNo(info.getCardNumber());
			mCardInfo.setCardValidThru(info.getExpiryDate());
			mCardInfo.setEncTrack1(info.getEncTrack1Ex());
			mCardInfo.setEncTrack2(info.getEncTrack2Ex());
			mCardInfo.setEncTrack3(info.getEncTrack3Ex());
			mCardInfo.setResponseCode("00");
			mCardInfo.setResponseStatus("00");
			mCardInfo.setServiceCode(info.getServiceCode());
		}

		return mCardInfo;
	}

	@Override
	public int halt() {
		int ret = 1;

		CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.halt() : null;

		if(responseData != null)
		{
			int statusWord = responseData.getStatusCode();
			ret = statusWord == 0x9000 ? 0 : statusWord;
		}

		return ret;
	}

	@Override
	public int increaseValue(int no, int block, int value) {
		int ret = 1;

		if(no >= 0 && block >= 0 && value >= 0)
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.increaseValue(no, block, value) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				ret = statusWord == 0x9000 ? 0 : statusWord;
			}
		}
		else
		{
			TYLog.e(TAG, "increaseValue params error !");
			ret = 2;
		}

		return ret;
	}

	@Override
	public int isCardExists() {
		int ret = 1;

		CommandResponseData responseData = null;
		if(mCardReaderHelper != null) {
			responseData = mCardReaderHelper.isCardExists();
			// Status 0x6a81 is retried once with only the contact channel opened around the query,
			// and the second answer is the one mapped.
			if (responseData != null && responseData.getStatusCode() == 0x6a81) {
				mCardReaderHelper.openReader(false, true, false);
				responseData = mCardReaderHelper.isCardExists();
				mCardReaderHelper.closeReader(false, true, false);
			}
		}

		if(responseData != null)
		{
			int statusWord = responseData.getStatusCode();
			ret = statusWord == 0x9000 ? 0 : statusWord;
		}

		return ret;
	}

	@Override
	public int isRfCardExists() {
		int ret = 1;

		CommandResponseData responseData = null;
		if(mCardReaderHelper != null) {
			// The contactless channel is opened just for the ATR request and closed again; a
			// 0x9000 answer maps to 0.
			mCardReaderHelper.openReader(false, false, true);
			responseData = mCardReaderHelper.getRfCardATR();
			mCardReaderHelper.closeReader(false, false, true);
		}

		if(responseData != null)
		{
			int statusWord = responseData.getStatusCode();
			ret = statusWord == 0x9000 ? 0 : statusWord;
		}

		return ret;
	}

	@Override
	public int openPSAMCard(int no) {
		int ret = 1;

		if(no != 1 && no != 2 && no != 3)
		{
			TYLog.e(TAG, "openPSAMCard param error !");

			ret = 2;
		}
		else
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.openPSAMCard(no) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				ret = statusWord == 0x9000 ? 0 : statusWord;
			}
		}

		return ret;
	}

	@Override
	public int powerOff() {
		int ret = 1;

		CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.powerOff() : null;

		if(responseData != null)
		{
			int statusWord = responseData.getStatusCode();
			ret = statusWord == 0x9000 ? 0 : statusWord;
		}

		return ret;
	}

	@Override
	public OperationResult powerOn() {
		OperationResult result = new OperationResult();

		CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.powerOn() : null;

		if(responseData != null)
		{
			int statusWord = responseData.getStatusCode();
			if(statusWord == 0x9000)
			{
				String atr = (String) responseData.getData();

				TYLog.d(TAG, "atr = " + atr);

				result.setStatusCode(0);
				result.setData(atr);
			}
			else
			{
				result.setStatusCode(statusWord);
			}
		}

		return result;
	}

	@Override
	public OperationResult readBlock(int no, int block) {
		OperationResult result = new OperationResult();

		// Unlike the transmit methods, the read methods pass the status word through unchanged, so
		// success arrives as 0x9000 rather than 0, and the data is set whatever the status.
		if(no >= 0 && block >= 0)
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.readBlock(no, block) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();

				result.setStatusCode(statusWord);

				result.setData((String) responseData.getData());
			}
		}
		else
		{
			TYLog.e(TAG, "readBlock params error !");
			result.setStatusCode(2);
		}

		return result;
	}

	@Override
	public OperationResult readMifareUltralightCard(int address) {
		OperationResult result = new OperationResult();

		if(address < 0)
		{
			TYLog.e(TAG, "readMifareUltralightCard params error !");
			result.setStatusCode(2);
		}
		else
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.readMifareUltralightCard(address) : null;

			if(responseData != null)
			{
				result.setStatusCode(responseData.getStatusCode());

				result.setData((String) responseData.getData());
			}
		}

		return result;
	}

	@Override
	public OperationResult readValue(int no, int block) {
		OperationResult result = new OperationResult();

		if(no >= 0 && block >= 0)
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.readValue(no, block) : null;

			if(responseData != null)
			{
				result.setStatusCode(responseData.getStatusCode());

				result.setData((String) responseData.getData());
			}
		}
		else
		{
			TYLog.e(TAG, "readValue params error !");
			result.setStatusCode(2);
		}

		return result;
	}

	@Override
	public void setReadCardConfig(boolean allowMsr, boolean allowIc, boolean allowRf) {
		mAllowMsr = allowMsr;
		mAllowIc = allowIc;
		mAllowRf = allowRf;
	}

	@Override
	public int startSearchCard(boolean allowMsr, boolean allowIc, boolean allowRf, int time) {
		int ret = 1;

		mCardInfo = new CardInfo();

		if(mCardReaderHelper != null)
			mCardReaderHelper.setCardSearchedListener(new MyCardSearchedListener());

		mCardFound = false;

		mIsReadCardCanceled = false;

		if(mCardReaderHelper != null)
			mCardReaderHelper.openReader(allowMsr, allowIc, allowRf);

		// Elapsed realtime is unaffected by wall-clock changes, unlike the currentTimeMillis used
		// in readCardInfo.
		long startTime = SystemClock.elapsedRealtime();

		while (true) {
			//超时处理
			if(time > 0 && (SystemClock.elapsedRealtime() - startTime) >= time*1000) {
				ret = 48;//超时
				break;
			}

			// Found is tested before cancel, so a card detected in the same poll as a stop wins.
			if (mCardFound) {// 找到卡
				String type = mCardInfo.getCardType();
				ret = checkCardStatus(type,mCardInfo.getCardStatus());
				break;
			}

			if (mIsReadCardCanceled == true) {
				ret = 64;//取消
				break;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	@Override
	public int stopSearchCard() {
		int ret = 1;

		mIsReadCardCanceled = true;//在closeReader之前，置标记

		boolean result = mCardReaderHelper != null ? mCardReaderHelper.closeReader(true, true, true) : false;

		if(result)
			ret = 0;

		return ret;
	}

	@Override
	public OperationResult transmitIC(byte[] reqApdu) {
		OperationResult result = new OperationResult();

		// A null or empty APDU gives 2; on 0x9000 the status becomes 0 and the response data is
		// returned, otherwise only the raw status word is set.
		if(reqApdu == null || reqApdu.length == 0)
		{
			result.setStatusCode(2);
		}
		else
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.transmitIC(reqApdu) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				if(statusWord == 0x9000)
				{
					result.setStatusCode(0);

					result.setData((String) responseData.getData());
				}
				else
				{
					result.setStatusCode(statusWord);
				}
			}
		}

		return result;
	}

	@Override
	public OperationResult transmitPSAM(int no, byte[] reqApdu) {
		OperationResult result = new OperationResult();

		// Needs a slot of 1 to 3 and a non-empty APDU, else 2.
		if(no != 1 && no != 2 && no != 3
				|| reqApdu == null || reqApdu.length == 0)
		{
			TYLog.e(TAG, "closePSAMCard params error !");
			result.setStatusCode(2);
		}
		else
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.transmitPSAM(no, reqApdu) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				if(statusWord == 0x9000)
				{
					result.setStatusCode(0);

					result.setData((String) responseData.getData());
				}
				else
				{
					result.setStatusCode(statusWord);
				}
			}
		}

		return result;
	}

	@Override
	public OperationResult transmitRF(byte[] reqApdu) {
		OperationResult result = new OperationResult();

		if(reqApdu == null || reqApdu.length == 0)
		{
			result.setStatusCode(2);
		}
		else
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.transmitRF(reqApdu) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				if(statusWord == 0x9000)
				{
					result.setStatusCode(0);

					result.setData((String) responseData.getData());
				}
				else
				{
					result.setStatusCode(statusWord);
				}
			}
		}

		return result;
	}

	@Override
	public int verifyKeyA(int no, byte[] key) {
		int ret = 1;

		if(no >= 0 && key != null && key.length != 0)
		{
			// Key type 0 is passed here and 1 in verifyKeyB; the sector must be non-negative and
			// the key non-empty, else 2.
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.verifyKey(no, key, 0) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				ret = statusWord == 0x9000 ? 0 : statusWord;
			}
		}
		else
		{
			TYLog.e(TAG, "verifyKeyA params error !");

			ret = 2;
		}

		return ret;
	}

	@Override
	public int verifyKeyB(int no, byte[] key) {
		int ret = 1;

		if(no >= 0 && key != null && key.length != 0)
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.verifyKey(no, key, 1) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				ret = statusWord == 0x9000 ? 0 : statusWord;
			}
		}
		else
		{
			TYLog.e(TAG, "verifyKeyA params error !");

			ret = 2;
		}

		return ret;
	}

	@Override
	public int writeBlock(int no, int block, byte[] data) {
		int ret = 1;

		if(no >= 0 && block >= 0 && data != null && data.length != 0)
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.writeBlock(no, block, data) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				ret = statusWord == 0x9000 ? 0 : statusWord;
			}
		}
		else
		{
			TYLog.e(TAG, "writeBlock params error !");

			ret = 2;
		}

		return ret;
	}

	@Override
	public int writeMifareUltralightCard(int address, byte[] data) {
		int ret = 1;

		// Address must be non-negative and data non-empty, else 2.
		if(address >= 0 && data != null && data.length != 0)
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.writeMifareUltralightCard(address, data) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				ret = statusWord == 0x9000 ? 0 : statusWord;
			}
		}
		else
		{
			TYLog.e(TAG, "writeMifareUltralightCard params error !");
			ret = 2;
		}

		return ret;
	}

	@Override
	public int writeValue(int no, int block, byte[] data) {
		int ret = 1;

		// Same argument checks as writeBlock; the value bytes go to the helper as given.
		if(no >= 0 && block >= 0 && data != null && data.length != 0)
		{
			CommandResponseData responseData = mCardReaderHelper != null ? mCardReaderHelper.writeValue(no, block, data) : null;

			if(responseData != null)
			{
				int statusWord = responseData.getStatusCode();
				ret = statusWord == 0x9000 ? 0 : statusWord;
			}
		}
		else
		{
			TYLog.e(TAG, "writeValue params error !");

			ret = 2;
		}

		return ret;
	}
}
