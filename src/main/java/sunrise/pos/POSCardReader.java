/*
 * Connects a card-reading library to the POS reader that matches the device model, and serves
 * ID-card reads, SIM/IC card commands and server settings through it. Construction loads the
 * shared ReaderConfig and picks the terminal reader. In POS mode on a recognised model it then
 * writes the device identity into that config and starts one static background thread that
 * authenticates and then waits 23 hours, skipping authentication while an ID read is running. ID
 * reads run asynchronously and finish in readIDSuccess or handlerError, which post to the Handler
 * and notify mKey so that readCardSync can return. Most SIM operations power the card on, run one
 * CardOperations command through transmitCard, and power the card off again.
 */
package sunrise.pos;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;

import com.renletro.cv.ByteUtil;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.CardOperations;
import com.renletro.icardreader.tools.CardReader;
import com.renletro.icardreader.tools.NfcIdCardReader;
import com.renletro.icardreader.tools.ReaderHost;
import com.renletro.nfc.Reader;
import com.renletro.reader.AuthHelper;
import com.renletro.reader.DeviceHelper;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.Logger2;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.ReaderManager;
import com.renletro.reader.ServerAddress;
import com.renletro.reader.ServerConfig;
import com.renletro.reader.StringUtil2;
import com.renletro.reader.pos.BaifuPosReader;
import com.renletro.reader.pos.ESAPOSReader;
import com.renletro.reader.pos.HuazhirongPosReader;
import com.renletro.reader.pos.IPOSCardReader;
import com.renletro.reader.pos.JBPosNFC;
import com.renletro.reader.pos.YifengPosReader;

import java.util.Map;

import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;

public class POSCardReader implements ReaderHost, CardReader {

	private String TAG ="POSCardReader";
	private static final String BASEWINP2000 = "P2000";
	private static final String BASEWINP2000L ="P2000L";
	private static final String TIANYU ="TIANYU";

	private static final String PAXA920 = "A920";
	private static final String NEW9210 = "NEW9210";
	private static final String YF_F133 = "YF-F133";
	private static final String NEW9220 = "NEW9220";
    private static final String E5_FNT = "E5_FNT";
    private static final String TPS537 = "TPS537";
	private static final String TIANYU_P30 = "P30";
	private static final String TPSF2 = "F2";
	private static final String TPSD2 = "D2";
	/**
	 * Static, so every instance shares one login thread; a non-null value stops initReader from
	 * starting a second one.
	 */
	private static volatile Thread initThread = null;
	private static final Object INIT_THREAD_LOCK = new Object();//初始化线程锁
	/**
	 * Static flag that the login loop checks; readCardWithIntent sets it, and readIDSuccess or
	 * handlerError clears it.
	 */
	private static boolean isReadingID = false;//是不是正在读身份证
   private NfcIdCardReader nfcIDCardReader;//读卡器

   private Reader nfcReader;//读卡信息
	private int mErrorCode;//错误码

	private IPOSCardReader iposCardReader;
   private Handler _handle;//回调
   private Context _context;//上下文
	private Map<Integer, String> errorMap;
	/**
	 * Monitor that readCardSync waits on and that both result callbacks notify.
	 */
	private Object mKey = new Object();
	/** 是否为可用状态 */
	public boolean isEnable = false;
	private CardOperations simCardReader;
	/**
	 * Highest progress value forwarded so far; readCardWithIntent resets it to -1 so that a first
	 * event of 0 still passes.
	 */
	private int progressTemp = -1;
   /**
    * 创建->构造函数
    *
    * @param _handle  回调
    */
   public POSCardReader(Handler _handle, Context _context) {
      this._handle = _handle;
      this._context = _context;

		// The manager must be initialised before getInstance; a fresh ReaderConfig is used when it
		// holds no config yet.
		ReaderManager.init(_context);
		mManagerInfo = ReaderManager.getInstance().getConfig();
		if (null == mManagerInfo) {
			mManagerInfo = new ReaderConfig();
		}
      // Runs last because whichPos needs _context and the rest of the setup fills mManagerInfo.
      initReader();//初始化
	}



	private void initErrorMap(){
   	errorMap = DeviceHelper.getErrorMap();
	}

	private String terminalID = "";
   //初始化读卡器
   private void initReader() {
		nfcReader = new Reader();
   	initErrorMap();

   	// Sets iposCardReader and isEnable; isEnable decides whether the reader type becomes POS and
   	// whether login setup runs.
   	whichPos();

      nfcIDCardReader = new NfcIdCardReader(this);
		simCardReader = new CardOperations(this);
		if (isEnable) CommonUtil.getInstance().initReaderType(ReaderType.POS);
		// Only POS mode on a known terminal goes on to set the device identity and log in; the card
		// readers above are built in every mode.
		if(!isEnable || CommonUtil.getInstance().getReaderType()!= ReaderType.POS){
			return;
		}

		// getDeviceId reads through iposCardReader, which is non-null here because the return
		// above ends setup when isEnable is false.
		String terminalId = DeviceHelper.INSTANCE.getTerminalId(_context);
		String deviceId = getDeviceId(_context);
		// Region and response data use the terminal id when present and fall back to the device
		// id; models starting with E5_FNT keep their existing region.
		if(!Build.MODEL.startsWith("E5_FNT")){
			mManagerInfo.setRegion(StringUtil2.isEmpty(terminalId) ? deviceId : terminalId);
		}
		mManagerInfo.setUserName(deviceId); // 用户名对应 SN
		mManagerInfo.setResponseData(StringUtil2.isEmpty(terminalId) ? deviceId : terminalId);// 便于区分不同的设备
		// The encoded text of a fixed prefix plus the device id is kept in terminalID and stored
		// through setErrorMessage.
		terminalID = DeviceHelper.encodeText("eP1#aN0%h" + deviceId);
		mManagerInfo.setErrorMessage(terminalID);

		// 自动登录
      if(initThread == null){
      	//保持登录状态
			initThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends once initThread no longer holds this thread (stopInitThread
					// clears it, a later reader's thread replaces it); an interrupt while waiting
					// only ends the wait.
					while (initThread == Thread.currentThread()) {
						// While an ID read is in progress this pass skips authentication, and the
						// next try comes after the wait or an early wake-up.
						if(!isReadingID){//没有在读证
							mManagerInfo.setReadMode(0);
							mManagerInfo.setFirmwareVersion(Build.MODEL);
							// Forces a full authentication on every pass instead of reusing an
							// earlier result.
							AuthHelper.INSTANCE.forceAuth = true;
							int authRes = AuthHelper.INSTANCE.authenticate(mManagerInfo);
							if (authRes != 0) {
								Logger2.error(TAG,"authRes err: " + authRes);
							}
						}
						synchronized (INIT_THREAD_LOCK){
							try {
								INIT_THREAD_LOCK.wait(82800000);//23小时后再登录
							} catch (InterruptedException ignored) {}
						}
					}
				}
			});
			initThread.start();
		}
   }

	/**读取身份证DN号，失败返回空串*/
	private String readIDDN(String path){
		String selectFile = "A0A4000002";
		// Each APDU is a fixed hex prefix with a file id or the path appended; for path "20" the
		// last one is "A0B0000020".
		String[] apduList = {selectFile + "3F00", selectFile + "6002", "A0B00000" + path};
		String res = "";
		// Sends the three commands in order and stops at the first empty reply, which returns "";
		// otherwise res holds the hex of the third reply.
		for (int i = 0; i < 3; i++) {
			byte[] reply = iposCardReader.transceive(ByteUtil.hexToBytes(apduList[i]));
			res = ByteUtil.toHexString(reply, 0, 0, reply.length);
			if (res != null && !res.equals("")) {
				continue;
			} else {
				res = "";
				break;
			}
		}
		// Every "900000" is removed from the hex text before it is returned.
		return res.replace("900000", "");
	}

	/** 停掉初始化线程 */
	public static void stopInitThread() {
		// Does nothing when no login thread is running.
		if(initThread != null){
			Thread thread = initThread;
			// Clearing the field first ends the woken loop and lets a later initReader start a
			// fresh login thread.
			initThread = null;
			// The interrupt and the notify both wake the thread from INIT_THREAD_LOCK.wait, after
			// which it sees the cleared field and exits.
			thread.interrupt();
			synchronized (INIT_THREAD_LOCK){//唤醒等待中的初始化线程
				INIT_THREAD_LOCK.notify();
			}
		}
	}

   //根据设备型号选择POS读卡实现
   private void whichPos() {
   	// Checks run in order and the first match wins; the BaifuPosReader test comes before the
   	// remaining model comparisons.
   	if (Build.MODEL.equalsIgnoreCase(BASEWINP2000)||Build.MODEL.equalsIgnoreCase(BASEWINP2000L)) {
            iposCardReader = new JBPosNFC();
        }else if (BaifuPosReader.isBaifuPos()){
   			iposCardReader = new BaifuPosReader();
   	   } else if (Build.MODEL.equalsIgnoreCase(YF_F133)) {
   	   	iposCardReader = new YifengPosReader(_context);
   	   } else if (Build.MODEL.equalsIgnoreCase(NEW9220) || Build.MODEL.equalsIgnoreCase(NEW9210)) {
   	   	iposCardReader = new HuazhirongPosReader(_context);
   	   } else if (Build.MODEL.startsWith(E5_FNT)) {
   	   	iposCardReader = new ESAPOSReader();
   	   }else if (Build.MODEL.equalsIgnoreCase(TPS537)||Build.MODEL.equalsIgnoreCase(TPSD2)||Build.MODEL.equalsIgnoreCase(TPSF2)){
   		iposCardReader = new TpsPosReader(_context);
   	   }else if(Build.MANUFACTURER.equalsIgnoreCase(TIANYU)&&Build.MODEL.equalsIgnoreCase(TIANYU_P30)){
		   iposCardReader = new TianyuPosReader(_context.getApplicationContext());
	   }else {
   	   	// On any other device there is no terminal reader, so methods that call iposCardReader
   	   	// need isEnable to be true.
   	   	isEnable=false;
			iposCardReader = null;
      }
		if(iposCardReader != null){
			// The chosen reader is initialised once, here, before the instance is marked usable.
			iposCardReader.init();
			isEnable = true;
		}
	}


   //写联通卡
   private int writeIMSItoUnicom(String newIMSI) {
      try {
         // Returns -2 when power-on fails, 0 on an exception, and otherwise the result of
         // writeImsi; writeSimCard treats only 1 as success.
         boolean result = cardPowerOn();
			if (!result)
            return Integer.parseInt("-2");
			return simCardReader.writeImsi(newIMSI);
		} catch (Exception e) {
			e.printStackTrace();
         return 0;
      }
	}

	/**
    * 返回授权ID
    */
	@Override
	public byte[] authId(byte[] tx) {
		try {
			// Sends the command through nfcReader using the terminal reader; a null reply or any
			// exception gives null.
			byte[] data = nfcReader.authId(iposCardReader, tx);
			if (data == null) {
				return null;
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
    * 卡片下电
    *
    */
	@Override
	public void cardPowerOff() {
		iposCardReader.icCardPowerOff();
	}

	/**
	 * 卡片上电
	 *
	 */
	@Override
	public boolean cardPowerOn() {
		return iposCardReader.icCardPowerOn();
	}

	/**
    * 关闭读卡器
    */
	public void closeReader() {
		iposCardReader.stopFindIDCard();
	}

	/**
    * 启用自动服务连接
    */
	public void enableAutoServer(boolean set) {
		ServerConfig server = ServerConfig.getInstance();
		if (!set) {
			// Passing false clears the server by setting a null host and port 0; true sets a fixed
			// host on port 6100.
			server.setServer(null, 0);
		} else {
			server.setServer("decode.server.example", 6100);//配置 服务地址和端口
		}
	}

	/**
	 * API版本
	 * */
	public String getAPIVersion() {
		return mManagerInfo.getApiVersion();
	}

	/**
    * 返回设备ID
    */
	public String getDeviceId(Context context) {
		// Needs a non-null iposCardReader, so it only works on a recognised model.
		return iposCardReader.getDeviceId(context);
	}

	/**
	 * 获取失败码
	 * */
	public int getFailCode() {
		return nfcReader.getFailCode();
	}

	/**
	 * Set in the constructor before initReader runs; getManagerInfo returns this same object.
	 */
	ReaderConfig mManagerInfo;

	/**返回IC卡管理者信息*/
	@Override
	public ReaderConfig getManagerInfo() {
		return mManagerInfo;
	}

	/**返回解析*/
	public String getMsgIDInfo() {
		return nfcIDCardReader.getDecodedText();
	}

	/**
    * 获取版本
    */
	public String getSoftVersion() {
		return mManagerInfo.getSdkVersion();
	}

	@Override
	public Context getmContext() {
		return _context;
	}

	/**返回错误码*/
	@Override
	public void handlerError(int errCode) {
		try {
			/* 是不是正在读证 */
			isReadingID = false;
			mErrorCode = errCode;
			String tips = errorMap.get(errCode);
			if (tips == null) {
				tips = errorMap.get(errCode);
			}
			// Error code 6 gets this device's id appended to its message.
			if(errCode == 6){//6 提示 拓展到尾部
				tips += " 请授权此设备ID" + ":" + DeviceHelper.getDeviceId(_context);
			}
			// The error code is passed as what, arg1 and arg2, with the message text as obj.
			_handle.obtainMessage(errCode, errCode, errCode, tips).sendToTarget();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Wakes readCardSync; if it has not started waiting yet, the non-zero mErrorCode makes it
		// skip the wait.
		synchronized (mKey) {
			mKey.notify();
		}
	}

	/**在回调中返回事件消息*/
	@Override
	public void handlerMessage(int event, Object detail) {
		// Progress events are forwarded only when they rise: with values 20, 15 and 30 only 20 and
		// 30 reach the Handler.
		if(event == 10001){//进度事件，可以使进度条变平滑
			if((int)detail <= progressTemp){
				return;
			}
			progressTemp = (int)detail;
		}
		_handle.obtainMessage(event, event, event, detail).sendToTarget();
	}

	/**更改是否使用服务器自动识别*/
	public void isAutoDServer(boolean set) {
		mManagerInfo.setEnabled(false);//现在可以直接关掉自动解码
	}

	/**
	 * 返回卡片ID
	 * */
	@Override
	public byte[] openId() {
		try {
			byte[] data = nfcReader.openId(iposCardReader);
			if (data == null) {
				return null;
			}
			return data;
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	public boolean openReader(NfcAdapter.ReaderCallback callback) {
		return iposCardReader.findIDCard(callback);
	}

	/**读取银行卡号
	 *
	 * @return 卡上电失败返回 RES_CARD_FAILED，否则是读取结果 */
	public String readBankCardNum() {
		// On failure no power-off is sent; on success the card is powered off after the read.
		boolean powerOn = cardPowerOn();
		if (!powerOn) {
			return ICCardInfo.RES_CARD_FAILED;
		}
		String bankCardNum = new CardOperations(this).readBankCardNumber();
		cardPowerOff();
		return bankCardNum;
	}

	/** 返回卡的IMSI*/
	public String readCardIMSI() {
		try {
			boolean result = cardPowerOn();
			// The finally block powers the card off even when power-on failed; an exception
			// returns "-1".
			if (!result)
            return Integer.parseInt("-2") + "";
			return new CardOperations(this).readImsi();
		} catch (Exception e) {
			e.printStackTrace();
         return Integer.parseInt("-1") + "";
      } finally {
         cardPowerOff();
      }
	}

	public ICCardInfo readCardInfo() {//读取卡的信息
		ICCardInfo cardInfo = new ICCardInfo();
		try {
			boolean result = cardPowerOn();
			if (!result){
				cardInfo.retCode = "-2";//卡上电失败
				return cardInfo;
			}
			String imsi = simCardReader.readImsi();
			String iccid = simCardReader.readIccid();
			// CARDTYPE is "1" when reading the IMSI gives "-1", and "0" otherwise.
			cardInfo.CARDTYPE = "-1".equalsIgnoreCase(imsi) ? "1" : "0";
			// retCode and ICCID depend only on whether reading the ICCID gave "-1".
			if ("-1".equalsIgnoreCase(iccid)) {
            cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
            cardInfo.ICCID = "";
			} else {
            cardInfo.retCode = ICCardInfo.RES_CARD_SUCCESS;
            cardInfo.ICCID = iccid;
			}
		} catch (Exception e) {
			Logger2.logException(TAG, "readCardInfo err",e);
         cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
		} finally {
			cardPowerOff();
		}
		return cardInfo;
	}

	/**
    * Read SIM Card short number
    */
	public String readCardMSGNumber() {
		try {
			boolean result = cardPowerOn();
			if (!result)
            return Integer.parseInt("-2") + "";
			return new CardOperations(this).readSmsCenterNumber();
		} catch (Exception e) {
			e.printStackTrace();
         return Integer.parseInt("-1") + "";
      } finally {
         cardPowerOff();
      }
	}

	protected IdentityCardZ info;//一张证

	/**读取身份证*/
	public IdentityCardZ readCardSync() {
		// Both results are reset first so that a value from an earlier read cannot be returned.
		info = null;
		mErrorCode = 0;
		readCardWithIntent();
		synchronized (mKey) {
			try {
				// Waits at most 30 seconds, unless readIDSuccess or handlerError has already given
				// the result or notifies mKey when it does.
				if (info == null && mErrorCode == 0) mKey.wait(30 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (info == null || info.avatar == null) {
			if (info == null) {
				// No card data was received, so an empty record is returned that carries only the
				// error code of this read, or -10007 when none came within the wait.
				info = new IdentityCardZ();
				if (mErrorCode == 0) {
					mErrorCode = -10007;
				}
			} else {
				// Card data arrived without an avatar, so resCode becomes -8 unless a callback has
				// already set an error code.
				if (mErrorCode == 0) {
					mErrorCode = -8;
				}
			}
			info.resCode = mErrorCode;
		}
		return info;
	}

	public void readCardWithIntent() {
		// In any mode other than POS, -100 is reported through handlerError, which also notifies
		// mKey, so readCardSync returns without waiting.
		if(CommonUtil.getInstance().getReaderType()!= ReaderType.POS){//如果不是POS模式 进行提示
			handlerError(-100);
			return;
		}
		// Marks a read in progress so the login thread leaves authentication alone during it.
		isReadingID = true;
		CommonUtil.getInstance().setFileLog(false);
		progressTemp  = -1;
		this.nfcIDCardReader.startReading();
	}

	public void readIDCardByJson() {
		// With this flag, readIDSuccess posts the decoded text from getMsgIDInfo instead of the
		// IdentityCardZ object.
		CommonUtil.getInstance().setReturnJSON(true);//设置回调JSON
		CommonUtil.getInstance().initReaderType(ReaderType.POS);
		readCardWithIntent();
	}

	/**读取身份证成功的回调*/
	@Override
	public void readIDSuccess(IdentityCardZ data) {
		isReadingID = false;
		// The DN is read with path "20" through the terminal reader after the card data arrives
		// and before the result is posted.
		data.dn = readIDDN("20");//获取 DN
		info = data;
		// A successful read is posted with what, arg1 and arg2 all 0.
		_handle.obtainMessage(0, 0, 0, CommonUtil.getInstance().isReturnJSON() ?getMsgIDInfo() : info).sendToTarget();
		synchronized (mKey) {
			mKey.notify();
		}
	}

	/**
    * 转发到身份证阅读器
    */
	@Override
	public byte[] readInfo(byte[] tx) {
		try {
			// Sends the command through nfcReader using the terminal reader; a null reply or any
			// exception gives null.
			byte[] data = nfcReader.readInfo(iposCardReader, tx);
			if (data == null) {
				return null;
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
    * 读取移动SIM卡的信息
    */
	public String readMobileCardAllInfo() {
		boolean powerOn = cardPowerOn();
		if (!powerOn) {
         return Integer.parseInt("-2") + "";
      }
		CardOperations cardOperations = new CardOperations(this);
		String allInfo = cardOperations.readMobileCardAllInfo();
      // The whole read is tried up to three times while it returns "-1"; the card stays powered
      // between tries.
      if (allInfo.equals("-1")) {
			allInfo = cardOperations.readMobileCardAllInfo();
      }
      if (allInfo.equals("-1")) {
         allInfo = cardOperations.readMobileCardAllInfo();
      }
		cardPowerOff();
		return allInfo;
	}


	/**
	    * 读取移动卡片信息
	 */
	public String readMobileCardInfo() {
		boolean powerOn = cardPowerOn();
		if (!powerOn) {
         return Integer.parseInt("-2") + "";
      }
		String cardInfo = new CardOperations(this).readMobileCardInfo();
		cardPowerOff();
		return cardInfo;
	}

	public String readMobileICCardSN() {//读取移动卡的序列号
		boolean result = cardPowerOn();
		if (!result)
         return Integer.parseInt("-2") + "";
		String ret = new CardOperations(this).readIccid();
		cardPowerOff();
		return ret;
	}

	/** 返回1或0表示卡类型，出错为-1 */
	public int readSimICCID(byte[] simData) {
		try {
			ICCardInfo info = readCardInfo();
			// Goes on only when retCode equals "0"; any other result returns -1.
			if (info.retCode.equals("0")) {
            String card = null;
            byte[] temp = null;
				if (info.CARDTYPE.equals("1")) {
               card = info.ICCID;
               temp = card.getBytes();
               // simData must hold at least the ICCID's byte length, e.g. 20 bytes for a 20-digit
               // ICCID; a shorter array throws, which is caught, and -1 is returned.
               System.arraycopy(temp, 0, simData, 0, temp.length);
					return 1;
				} else if (info.CARDTYPE.equals("0")) {
               card = info.ICCID;
               temp = card.getBytes();
               System.arraycopy(temp, 0, simData, 0, temp.length);
               return 0;
				}
			}
		} catch (Exception e) {
			Logger2.logException(TAG, "readSimICCID err",e);
		}
		return -1;
	}

	public void setAppSecretKey(String mSafe) {
		// The token is the hash of serial number, password and the given key, joined in that
		// order.
		mManagerInfo.setToken(DeviceHelper.hashSecret(mManagerInfo.getSerialNumber() + mManagerInfo.getPassword() + mSafe));
	}

	/**设置当前读卡器服务监听器*/
	public void setDecodeServerListener(IDecodeIDServerListener listener) {
		nfcIDCardReader.setServerListener(listener);
	}

	/** 设置服务器地址 配置 host ip*/
	public void setTheServer(String host, int port) {
		// Replaces the whole address list with this single host.
		mManagerInfo.clearCards();
		mManagerInfo.addCard(new ServerAddress().setHost(host).setPort(port));
	}

	/** 设置服务器地址****配置 服务地址和端口*/
	public void setTheServer(String host, int port, String host2, int port2) {
		// Replaces the list with two addresses, the first pair before the second.
		mManagerInfo.clearCards();
		mManagerInfo.addCard(new ServerAddress().setHost(host).setPort(port));
		mManagerInfo.addCard(new ServerAddress().setHost(host2).setPort(port2));
	}

	/**
	 * 发送APDU指令，返回十六进制结果
	 */
	public String transmitAPDUtoString(String APDU) {
		Logger2.debug("transmitAPDU", "apdu:" + APDU);
		// Spaces are removed before hex conversion, so "00 A4 04 00" is sent as "00A40400"; a null
		// reply gives "".
		byte[] result = transmitCard(ByteUtil.hexToBytes(APDU.replaceAll(" ", "")));
		if (result != null) {
			Logger2.debug("transmitAPDU", "result:" + ByteUtil.toHexString(result, 0, 0, result.length));
			return ByteUtil.toHexString(result, 0, 0, result.length);
		}
		Logger2.error("transmitAPDU", "result:null");
		return "";
	}

	/** 转发到移动卡读写器 */
	@Override
	public byte[] transmitCard(byte[] data) {
		return iposCardReader.icCardTransmitApdu(data);
	}

	/**
    * Write SIM Card short number to SimCard
    *
    * @param nes_msgNumber 写入的号码
    * @return -2 card power on failure, 0 error
    */
	public int writeMSGNumber(String nes_msgNumber, byte no) {
		try {
			// Returns -2 when power-on fails, 0 on an exception, and otherwise the writer's
			// result; the card is powered off in every case.
			boolean result = cardPowerOn();
			if (!result)
            return Integer.parseInt("-2");
			return simCardReader.writeSmsCenterNumber(nes_msgNumber, no);
		} catch (Exception e) {
			e.printStackTrace();
         return 0;
      } finally {
         cardPowerOff();
      }
	}

	/**
	 *
	 * 写入移动 2/3/4G SIM 卡内容
	 * */
	public String writeMobileCard(String data) {
		boolean result = cardPowerOn();
		if(!result){
			return "-2";
		}
		String resp = new CardOperations(this).writeApdu(data);
		cardPowerOff();
		return resp;
	}

	/**
	 * 写入四川移动卡内容
	 * */
	public String writeMobileCardSicuan(String data) {//移动四川卡写卡
		boolean result = cardPowerOn();
		if(!result){
			return "-2";//操作卡失败
		}
		String resp = new CardOperations(this).writeApdu(data);
		cardPowerOff();
		return resp;
	}

	/**
	 * 写入电子秤卡数据
	 * */
	public String writeScaleCard(String weightPicRecord, String weight,String rateAmount,String cardTransNum) {
		String str = "";
		try {
			boolean result = cardPowerOn();
			if (!result)
            return Integer.parseInt("-2") + "";
			str = simCardReader.writeScaleCard(weightPicRecord,weight,rateAmount,cardTransNum);//0 ||错误码
			Logger2.info(TAG, str + "");
			// "0" means success; any other reply is split on "||" and its second part is returned,
			// so "1||E05" gives "E05".
			if("0".equals(str)) {
            return "0";
			} else {
				// A reply without "||" throws here, and the catch turns that into "-3".
				return str.split("\\|\\|")[1];
         }
		} catch (Exception e) {
			e.printStackTrace();
         return Integer.parseInt("-3") + "";
      } finally {
         cardPowerOff();
      }
	}
	/**
    * write IMSI and call number to SimCard
    *
    * @param nes_imsi       新IMSI
    * @param nes_msgNumber 卡中存储的短号码
    * @return false-err, true-success
    */
	public boolean writeSimCard(String nes_imsi, String nes_msgNumber) {
		Logger2.log("写入IMSI:" + nes_imsi + ",smsNo:" + nes_msgNumber);
		// The IMSI is written before the short number, and the method stops at the first step
		// whose result is not 1.
		int res = writeIMSItoUnicom(nes_imsi);
		if (res != 1)
			return false;
      // The short number is written with index byte 0.
      res = writeMSGNumber(nes_msgNumber, (byte) 0);
		if (res != 1)
			return false;
		return true;
	}

}
