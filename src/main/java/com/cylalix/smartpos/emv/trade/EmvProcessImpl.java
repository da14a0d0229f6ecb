/*
 * Runs an EMV card transaction through a native kernel reached via EmvInterface. It turns an
 * EMVTransData request into a fixed-layout byte packet, runs the kernel on it, and maps the
 * kernel's result bytes to integer codes for the caller. getInstance builds one shared instance.
 * Each transaction call registers the listener, reinitialises the kernel, fills a zero-initialised
 * 256-byte packet with the set* helpers in a fixed order, and hands it to the kernel; after the
 * online reply, tradeResponse or emvIssuerAuthentication pack the issuer data as TLV hex and pass
 * it back. The static cardMode and the isRestart flag carry state between calls, so a restart
 * requested in one contactless run is written into the next contactless packet.
 */
package com.cylalix.smartpos.emv.trade;

import android.content.Context;
import android.text.TextUtils;

import com.cylalix.smartpos.emv.function.EmvTerminalImpl;
import com.cylalix.smartpos.emv.inter.EmvInterface;
import com.cylalix.smartpos.emv.inter.EmvTerminalInter;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.modules.emv.TransResult;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Most kernel steps are passed straight through to EmvInterface; the logic of its own here is
 * packet building, result decoding and the QUICS error-code tables.
 */
public class EmvProcessImpl implements EmvProcessInter, Tag {
	private final String TAG = this.getClass().getSimpleName();

	private final EmvInterface emv = EmvInterface.getInstance();
	private static EmvProcessImpl posTradeProcess = null;
	/**
	 * Terminal callback object created once in the constructor and shared with the kernel;
	 * setListener and removeListener keep its listener in step with emvTransListener.
	 */
	private final EmvTerminalInter emvTerminal;

	/**
	 * Listener for the current transaction; emvProcess clears it in its finally block, so later
	 * kernel events in that run's wake reach no one.
	 */
	private EMVTransListener emvTransListener;

	/**
	 * Static re-entry guard for emvProcess: it is set on entry and cleared in finally, and a call
	 * arriving while it is true returns -6 without touching the kernel.
	 */
	private static boolean processing = false;

	/**
	 * 下次非接交易是否要求内核重启
	 */
	public boolean isRestart=false;

	/**
	 * 0-接触式 1-非接触式
	 */
	public static int cardMode = 0;

	/**
	 * The terminal callback object is registered with the kernel interface here, before any
	 * transaction method can run.
	 */
	private EmvProcessImpl(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
		emvTerminal = new EmvTerminalImpl(deviceApi, terminalApi, context);
		emv.emvImplenmentsInit(emvTerminal);
	}

	/**
	 * Lazily creates the one shared instance; the arguments are used only on the first call, and
	 * later calls return the existing object unchanged.
	 */
	public static EmvProcessImpl getInstance(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
		if (posTradeProcess == null) {
			posTradeProcess = new EmvProcessImpl(deviceApi, terminalApi, context);
		}
		return posTradeProcess;
	}

	@Override
	public int emvApplicationInit() {
		return emv.emvApplicationInit();
	}

	/**
	 * Builds the same packet as emvProcess and runs application selection only; unlike emvProcess
	 * it has no re-entry guard, catches no exceptions and leaves the listener registered
	 * afterwards.
	 */
	@Override
	public int emvApplicationSelection(EMVTransData emvTransData, EMVTransListener emvTransListener) {
		setListener(emvTransListener);

		emvTransData.isSupportCVM();
		Map<String, Object> extField = emvTransData.getExtField();
		if (extField == null)
			extField = new HashMap<>();

		emv.emvKernelInit();
		byte[] packet = new byte[256];
		// Event type 5 selects contactless mode and 3 contact mode; any other value keeps cardMode
		// from the previous transaction, and that value decides the first two packet bytes.
		if (PosEvent.eventType == 5) {
			cardMode = 1;
		} else if (PosEvent.eventType == 3) {
			cardMode = 0;
		}
		int cPacketLen = 0;
		// Each helper writes at cPacketLen and returns the next offset, so the kernel reads fields
		// purely by position and the order must not change. With cardMode 0 or 1 the fixed fields
		// fill the first 97 bytes, and setExtField appends a length byte and TLVs after them.
		// setTradeProcess must run before setKernelRestart because in contact mode it clears
		// isRestart.
		cPacketLen = setTradeProcess(packet, cPacketLen, emvTransData.getFlow());
		cPacketLen = setCardAuth(packet, cPacketLen, emvTransData.isCardAuth());
		cPacketLen = setEcSupport(packet, cPacketLen, emvTransData.isSupportEC());
		cPacketLen = setForceOnline(packet, cPacketLen, emvTransData.isForceOnline());
		cPacketLen = setForceOnlinePin(packet, cPacketLen);
		cPacketLen = setCardConfirm(packet, cPacketLen);
		cPacketLen = setKernelRestart(packet, cPacketLen);
		cPacketLen = setTransType(packet, cPacketLen, emvTransData.getTransType());
		cPacketLen = setTransCurrExp(packet, cPacketLen, (String) extField.get("5F36"));
		cPacketLen = setMerName(packet, cPacketLen);
		cPacketLen = setTraceNo(packet, cPacketLen, emvTransData.getTraceNo());
		cPacketLen = setAmount(packet, cPacketLen, emvTransData.getAmount());
		cPacketLen = setOtherAmount(packet, cPacketLen, emvTransData.getOtherAmount());
		cPacketLen = setTransCurrCode(packet, cPacketLen, (String) extField.get("5F2A"));
		cPacketLen = setTransDate(packet, cPacketLen, emvTransData.getTransDate());
		cPacketLen = setTransTime(packet, cPacketLen, emvTransData.getTransTime());
		cPacketLen = setMerNo(packet, cPacketLen, (String) extField.get("9F16"));
		cPacketLen = setTerNo(packet, cPacketLen, (String) extField.get("9F1C"));
		cPacketLen = setExtField(packet, cPacketLen, extField);

		return emv.emvApplicationSelection(packet);
	}

	@Override
	public void emvCancel() {

	}

	@Override
	public int emvCardholderVerification() {
		return emv.emvCardholderVerification();
	}

	@Override
	public int emvCompletion() {
		return emv.emvCompletion();
	}

	@Override
	public int emvGetEcBal(int nMode, byte[] pucEcBal, byte[] pucPreAppFlag, byte[] pucOutCurrencyCode,
			byte[] pucOutCurrencyExp) {
        TYLog.i(TAG, "-->> call emvGetEcBal <<--");
		emv.emvGetEcBalance(nMode);
		return 0;
	}

	@Override
	public byte[] emvGetTlv(int tag) {
        TYLog.i(TAG, "-->> call emvGetTlv <<--");
		// getQUICSRes treats a null return from this call as the tag being absent from the kernel.
		return emv.emvGetTlv(tag);
	}

	/**
	 * Packs the issuer reply as a hex TLV string and passes its bytes to the kernel's issuer
	 * authentication step; the string is built exactly as in tradeResponse.
	 */
	@Override
	public int emvIssuerAuthentication(String arpc, String scriptData) {
        StringBuilder sb = new StringBuilder();
		// Tag 8A carries the bytes of the arpc String itself, not a hex decoding of it, so arpc
		// must not be null.
		sb.append(TlvUtils.packet("8A", arpc.getBytes()));
		if (!TextUtils.isEmpty(scriptData)) {
			// Only tags 71, 72 and 91 from scriptData are copied, in their input order, and every
			// other tag is dropped. Tags are parsed as hex, so a tag such as "9F18" becomes 0x9F18
			// and matches no case.
			List<Tlv> tlvList = TlvUtils.builderTlvList(scriptData);
			for (Tlv tlv : tlvList) {
				int tag = Integer.parseInt(tlv.getTag(), 16);
				String tagData = null;
				switch (tag) {
				case 0x71:
					tagData = tlv.getValue();
					sb.append(TlvUtils.packet("71", tagData));
					break;
				case 0x72:
					tagData = tlv.getValue();
					sb.append(TlvUtils.packet("72", tagData));
					break;
				case 0x91:
					int len = tlv.getLength();
					tagData = tlv.getValue();
					// When the tag 91 value has length 8, the hex form of arpc is appended to it
					// before it is re-packed under 91.
					if (len == 8) {
						tagData += GPMethods.str2HexStr(arpc);
					}
					sb.append(TlvUtils.packet("91", tagData));
					break;
				}
			}
		}
		TYLog.i(TAG, "tlv :" + sb.toString());

		return emv.emvIssuerAuthentication(GPMethods.str2bytes(sb.toString()));
	}

	@Override
	public void emvLogSwitch(boolean enable) {
        TYLog.i(TAG, "-->> call emvLogSwitch <<--");
		emv.jniEmvLogSwitch(enable ? 1 : 0);
	}

	@Override
	public int emvOfflineDataAuthentication() {
		return emv.emvOfflineDataAuthentication();
	}

	@Override
	public int emvProcess(EMVTransData emvTransData, EMVTransListener listener) {
        TYLog.i(TAG, "-->> call emvProcess <<--");
		byte[] packet = null;
		int cPacketLen = 0;
		int emvInitProcessRet = 0;

		if (processing) {
			TYLog.w(TAG, "emv is processing");
			return -6;
		}
		processing = true;
		try {
			setListener(listener);
			emvTransData.isSupportCVM();
			Map<String, Object> extField = emvTransData.getExtField();
			if (extField == null)
				extField = new HashMap<>();

			emv.emvKernelInit();

			packet = new byte[256];
			// Same mode choice as in emvApplicationSelection: 5 means contactless, 3 means
			// contact, and anything else keeps the previous cardMode.
			if (PosEvent.eventType == 5) {
				cardMode = 1;
			} else if (PosEvent.eventType == 3) {
				cardMode = 0;
			}
			cPacketLen = setTradeProcess(packet, cPacketLen, emvTransData.getFlow());
			cPacketLen = setCardAuth(packet, cPacketLen, emvTransData.isCardAuth());
			cPacketLen = setEcSupport(packet, cPacketLen, emvTransData.isSupportEC());
			cPacketLen = setForceOnline(packet, cPacketLen, emvTransData.isForceOnline());
			cPacketLen = setForceOnlinePin(packet, cPacketLen);
			cPacketLen = setCardConfirm(packet, cPacketLen);
			cPacketLen = setKernelRestart(packet, cPacketLen);
			cPacketLen = setTransType(packet, cPacketLen, emvTransData.getTransType());
			cPacketLen = setTransCurrExp(packet, cPacketLen, (String) extField.get("5F36"));
			cPacketLen = setMerName(packet, cPacketLen);
			cPacketLen = setTraceNo(packet, cPacketLen, emvTransData.getTraceNo());
			cPacketLen = setAmount(packet, cPacketLen, emvTransData.getAmount());
			cPacketLen = setOtherAmount(packet, cPacketLen, emvTransData.getOtherAmount());
			cPacketLen = setTransCurrCode(packet, cPacketLen, (String) extField.get("5F2A"));
			cPacketLen = setTransDate(packet, cPacketLen, emvTransData.getTransDate());
			cPacketLen = setTransTime(packet, cPacketLen, emvTransData.getTransTime());
			cPacketLen = setMerNo(packet, cPacketLen, (String) extField.get("9F16"));
			cPacketLen = setTerNo(packet, cPacketLen, (String) extField.get("9F1C"));
			cPacketLen = setExtField(packet, cPacketLen, extField);

			emvInitProcessRet = emv.emvProcess(packet);
            // The return inside try still runs finally, so the listener is removed and the guard
            // cleared after the status-32 event.
            if(emvInitProcessRet==-8){// 需重启内核流程
                isRestart=true;
                if (emvTransListener != null) {
                    TransResult result = new TransResult();
                    result.setResultCode(emvInitProcessRet);
                    emvTransListener.onTransResult(32,result);
                }
                return emvInitProcessRet;
            }
			// Layout of the kernel result read here: 0 kernel type, 1 status, 2 CVM, 3 last
			// command, 4 to 6 error levels, 7 and 8 the card status word, 9 card type.
			byte[] res = emv.emvGetKernelProcessResult();
			byte kernelType = res[0];
			byte ucStatus = res[1];
			byte ucCvm = res[2];
			byte ucCmd = res[3];
			byte ucErr1 = res[4];
			byte ucErr2 = res[5];
			byte ucErr3 = res[6];
			byte[] swId = new byte[2];
			swId[0] = res[7];
			swId[1] = res[8];
			// Each byte is masked before combining so a negative byte does not sign-extend. For
			// example, 0x6A and 0x82 give 0x6A*256+0x82 = 0x6A82, which getCmd02 maps to -4073
			// when the failing command is 0x02.
			int sw = (swId[0] & 0xFF) * 256 + (swId[1] & 0xFF);
            byte card_type = res[9];

			// For a contactless CVM of 0x20 the PIN is collected through the listener. A result of
			// -2 sets the level-3 error to 1, and -1 or -3 set it to 2; both force status 0x40,
			// while any other result leaves the kernel's values unchanged. With no listener, no
			// PIN is asked for.
			if (cardMode == 1 && ucCvm == (byte) 0x20) {
				if (emvTransListener != null) {
					TransResult transResult = emvTransListener.onCardHolderPwd(true, 3);
					switch (transResult.getResultCode()) {
					case -2:
						ucErr3 = 1;
						ucStatus = (byte) 0x40;
						break;
					case -1:
					case -3:
						ucErr3 = 2;
						ucStatus = (byte) 0x40;
						break;
					default:
						break;
					}
				}
			}
			// Status 0x10 gives 0, 0x20 gives -1 and 0x30 gives 1. Any other status, including the
			// 0x40 forced above, is decoded by the QUICS tables only when the kernel type is 2;
			// otherwise the value returned by emv.emvProcess stands.
			if (ucStatus == (byte) 0x10) {
				emvInitProcessRet = 0;
			} else if (ucStatus == (byte) 0x20) {
				emvInitProcessRet = -1;
			} else if (ucStatus == (byte) 0x30) {
				emvInitProcessRet = 1;
			} else {
				if ((kernelType == 2)) {
					emvInitProcessRet = getQUICSRes(ucErr2, ucCmd, sw);
				}
			}

			// The listener receives the raw status byte with every decoded field, so it sees 0x40
			// after a PIN cancel even though the returned code comes from the mapping above.
			TransResult transResult = new TransResult();
			transResult.setKernelType(kernelType);
			transResult.setResultCode(emvInitProcessRet);
			transResult.setErrL1(ucErr1);
			transResult.setErrL2(ucErr2);
			transResult.setSw1Sw2(sw);
			transResult.setErrL3(ucErr3);
			transResult.setCvm(ucCvm);
			transResult.setCmd(ucCmd);
            transResult.setIdentify(card_type);
			if (emvTransListener != null)
				emvTransListener.onTransResult(ucStatus, transResult);

		} catch (Exception e) {
			// Any exception ends the run with -1, including a result array shorter than 10 bytes
			// or a NumberFormatException from setTransCurrExp; finally still clears the listener
			// and the guard.
			e.printStackTrace();
			emvInitProcessRet = -1;
		} finally {
			removeListener();
			processing = false;
		}
        TYLog.i(TAG, "-->> emvProcess out");
		return emvInitProcessRet;
	}

	@Override
	public int emvProcessingRestrictions() {
		return emv.emvProcessingRestrictions();
	}

	@Override
	public int emvReadApplicationData() {
		return emv.emvReadApplicationData();
	}

	@Override
	public int emvReadCardLog(int nLogType, int nSize, byte[] pucIsLog) {
        TYLog.i(TAG, "-->> call emvReadCardLog <<--");
		emv.emvGetCardLog(nLogType);
		return 0;
	}

	@Override
	public int emvScriptProcessing1() {
		return emv.emvScriptProcessing1();
	}

	@Override
	public int emvScriptProcessing2() {
		return emv.emvScriptProcessing2();
	}

	@Override
	public int emvSetTlv(int tag, byte[] valueBuf) {
        TYLog.i(TAG, "-->> call emvSetTlv <<--");
		return emv.emvSetTlv(tag, valueBuf);
	}

	@Override
	public int emvTerminalActionAnalysis() {
		return emv.emvTerminaAacionAnalysis();
	}

	@Override
	public int emvTerminalRiskManagement() {
		return emv.emvTerminalRiskManagement();
	}

	@Override
	public int getEmvHashCode() {
		return 0;
	}

	@Override
	public void process(EMVTransData emvTransData, EMVTransListener emvTransListener) {
        TYLog.i(TAG, "-->> call process <<--");
		// The result code is discarded here, so callers of process learn the outcome only from the
		// listener.
		emvProcess(emvTransData, emvTransListener);
	}

	@Override
	public void removeListener() {
        TYLog.i(TAG, "-->> call removeListener <<--");
		if (emvTransListener != null) {
			emvTransListener = null;
		}
		// The terminal's listener is cleared as well, so callbacks raised through the terminal
		// after this point reach no listener.
		emvTerminal.setListener(null);
	}

	@Override
	public void setListener(EMVTransListener listener) {
        TYLog.i(TAG, "-->> call setListener <<--");
		this.emvTransListener = listener;
		// Forwarded to the terminal object so callbacks raised through it reach the same listener
		// as the result events sent from this class.
		emvTerminal.setListener(listener);
	}

	/**
	 * Builds the same TLV string as emvIssuerAuthentication, but runs the kernel's after-online
	 * step and returns only the status byte of the kernel result. The byte widens with its sign,
	 * so a status of 0x80 or above comes back negative.
	 */
	@Override
	public int tradeResponse(String arpc, String scriptData) {
        TYLog.i(TAG, "-->> call tradeResponse <<--");
		StringBuilder sb = new StringBuilder();
		sb.append(TlvUtils.packet("8A", arpc.getBytes()));
		if (!TextUtils.isEmpty(scriptData)) {
			List<Tlv> tlvList = TlvUtils.builderTlvList(scriptData);
			for (Tlv tlv : tlvList) {
				int tag = Integer.parseInt(tlv.getTag(), 16);
				String tagData = null;
				switch (tag) {
				case 0x71:
					tagData = tlv.getValue();
					sb.append(TlvUtils.packet("71", tagData));
					break;
				case 0x72:
					tagData = tlv.getValue();
					sb.append(TlvUtils.packet("72", tagData));
					break;
				case 0x91:
					int len = tlv.getLength();
					tagData = tlv.getValue();
					if (len == 8) {
						tagData += GPMethods.str2HexStr(arpc);
					}
					sb.append(TlvUtils.packet("91", tagData));
					break;
				}
			}
		}
		TYLog.i(TAG, "tlv :" + sb.toString());
		emv.emvAfterOnlineProcess(GPMethods.str2bytes(sb.toString()));
		byte[] res = emv.emvGetKernelProcessResult();
		byte kernelType = res[0];
		byte ucStatus = res[1];
		byte ucCvm = res[2];
		byte ucCmd = res[3];
		byte ucErr1 = res[4];
		byte ucErr2 = res[5];
		byte ucErr3 = res[6];
		byte ucErr4 = res[7];
		byte ucErr5 = res[8];
		byte ucErr6 = res[9];
		TYLog.i(TAG, "ucStatus : " + ucStatus);
		return ucStatus;
	}

	/* ---------------- QUICS specification ------------------------------------- */

	private int getQUICSRes(int ucErr2, int ucCmd, int sw) {
		// Byte arguments are widened to int with their sign, so values of 0x80 and above are
		// negative and fall through to -999. For error level 2 of 0x01 on command 0x03, the code
		// reports the first of tags 82, 9F36, 57, 9F10 and 9F26 the kernel lacks, checked in that
		// order; if all are present the result is -999.
		if (ucErr2 == 0x01) {
			if (ucCmd == 0x03) {
				if (emv.emvGetTlv(0x82) == null)
					return -4045;
				if (emv.emvGetTlv(0x9F36) == null)
					return -4044;
				if (emv.emvGetTlv(0x57) == null)
					return -4043;
				if (emv.emvGetTlv(0x9F10) == null)
					return -4042;
				if (emv.emvGetTlv(0x9F26) == null)
					return -4041;
			}
		} else if (ucErr2 == 0x03) {// 按命令和状态字映射错误码
			// The failing command picks the table and the status word picks the code; a command
			// other than 0x02, 0x03 or 0x04 gives -999.
			if (ucCmd == 0x02) {
				return getCmd02(sw);
			} else if (ucCmd == 0x03) {
				return getCmd03(sw);
			} else if (ucCmd == 0x04) {
				return getCmd04(sw);
			}
		} else if (ucErr2 == 0x04) {
			if (ucCmd == 0x03) {
				return -4000;
			}
		} else if (ucErr2 == 0x05) {
			return -4095;
		} else if (ucErr2 == 0x11) {
			return -4030;
		}
		return -999;
	}

	/**
	 * Status words not listed return -999, as in the other two tables.
	 */
	private int getCmd02(int sw) {
        switch (sw) {
			case 0x6283:
				return -4077;
			case 0x6300:
				return -4090;
			case 0x63C1:
				return -4089;
			case 0x6400:
				return -4076;
			case 0x6500:
				return -4075;
			case 0x6A88:
				return -4078;
			case 0x9001:
				return -4074;
			case 0x6983:
				return -4088;
			case 0x6984:
				return -4087;
			case 0x6985:
				return -4080;
			case 0x6A81:
				return -4097;
			case 0x6A82:
				return -4073;
			case 0x6A83:
				return -4079;
			default:
				return -999;
		}
	}

	/**
	 * This table has two entries the other two lack, 0x9408 and 0x6986.
	 */
	private int getCmd03(int sw) {
		switch (sw) {
        case 0x6283:
            return -4071;
        case 0x6300:
            return -4064;
        case 0x63C1:
            return -4063;
        case 0x6400:
            return -4048;
        case 0x6500:
            return -4055;
        case 0x6A88:
            return -4056;
        case 0x9001:
            return -4060;
        case 0x9408:
            return -4031;
        case 0x6983:
            return -4062;
        case 0x6984:
            return -4047;
        case 0x6985:
            return -4046;
        case 0x6986:
            return -4061;
        case 0x6A81:
            return -4059;
        case 0x6A82:
            return -4058;
        case 0x6A83:
            return -4057;
		default:
			return -999;
		}
	}

	private int getCmd04(int sw) {
		switch (sw) {
		case 0x6283:
			return -4028;
		case 0x6300:
			return -4027;
		case 0x63C1:
			return -4026;
		case 0x6400:
			return -4012;
		case 0x6500:
			return -4011;
		case 0x6A88:
			return -4013;
		case 0x9001:
			return -4010;
		case 0x6983:
			return -4025;
		case 0x6984:
			return -4024;
		case 0x6985:
			return -4023;
		case 0x6A81:
			return -4016;
		case 0x6A82:
			return -4015;
		case 0x6A83:
			return -4014;
		default:
			return -999;
		}
	}

	/*----------------------- set data --------------------------*/

	private int setTradeProcess(byte[] packet, int cPacketLen, int flow) {

		// In contact mode, flow 2 writes 0x01 and any other flow writes 0x00, followed by 0x00.
		// isRestart is cleared here, so a pending restart never survives a contact transaction.
		if(cardMode == 0){
			isRestart=false;
			if(flow==1){
				packet[cPacketLen++] = (byte)0x00;
			}else if(flow==2){
				packet[cPacketLen++] = (byte)0x01;
			} else{
				packet[cPacketLen++] = (byte)0x00;
			}
			packet[cPacketLen++] = (byte)0x00;
		}else if(cardMode == 1){
			// In contactless mode, flow 4 writes 0x03 and any other flow writes 0x02, followed by
			// 0x01. If cardMode is neither 0 nor 1, nothing is written and every later field lands
			// two bytes earlier.
			if(flow == 3){
				packet[cPacketLen++] = 0x02;
			}else if(flow == 4){
				packet[cPacketLen++] = 0x03;
			}else{
				packet[cPacketLen++] = 0x02;
			}
			packet[cPacketLen++] = 0x01;
		}

		return cPacketLen;
	}

	private int setCardAuth(byte[] packet, int cPacketLen, boolean cardAuth) {
		if (cardAuth) {
			packet[cPacketLen++] = 0x01; // 是否开启卡认证M1, 0x00:不开启, 0x01:开启.
		} else {
			packet[cPacketLen++] = 0x00; // 是否开启卡认证M1, 0x00:不开启, 0x01:开启.
		}
		return cPacketLen;
	}

	private int setEcSupport(byte[] packet, int cPacketLen, boolean ecSupport) {
		if (ecSupport) {
			packet[cPacketLen++] = 0x01; // 是否支持电子现金 M1, 0x00:不支持, 0x01:支持.
		} else {
			packet[cPacketLen++] = 0x00; // 是否支持电子现金 M1, 0x00:不支持, 0x01:支持.
		}
		return cPacketLen;
	}

	private int setForceOnline(byte[] packet, int cPacketLen, boolean forceOnline) {
		if (forceOnline) {
			packet[cPacketLen++] = 0x01; // 是否强制联机 M1, 0x00: 不强制联机, 0x01:强制联机.
		} else {
			packet[cPacketLen++] = 0x00; // 是否强制联机 M1, 0x00: 不强制联机, 0x01:强制联机.
		}
		return cPacketLen;
	}

	private int setForceOnlinePin(byte[] packet, int cPacketLen) {
		packet[cPacketLen++] = 0x00; // 是否强制联机密码 M1, 0x00: 不强制联机, 0x01:强制联机.
		return cPacketLen;
	}

	private int setCardConfirm(byte[] packet, int cPacketLen) {
		packet[cPacketLen++] = 0x01; // 要求 Kernel 支持持卡⼈确认 M1, 0x00:不支持, 0x01:支持.

		return cPacketLen;
	}

	private int setKernelRestart(byte[] packet, int cPacketLen) {
		// The restart byte is set, and the flag consumed, only in contactless mode, so one restart
		// request affects exactly one packet.
		if(isRestart == true && cardMode == 1){
			packet[cPacketLen++] = 0x01; // 是否要求内核重启 M1, 0x00:否, 0x01:是.
			isRestart = false;
		}else{
			packet[cPacketLen++] = 0x00; // 是否要求内核重启 M1, 0x00:否, 0x01:是.
		}

		return cPacketLen;
	}

	private int setTransType(byte[] packet, int cPacketLen, byte transType) {
		packet[cPacketLen++] = transType; // 交易类型 M1

		return cPacketLen;
	}

	private int setTransCurrExp(byte[] packet, int cPacketLen, String emvTag5F36) {
		if (emvTag5F36 != null) {
			// A radix-16 parseByte accepts only values up to 7F; other text throws
			// NumberFormatException. A null value writes 0x00.
			packet[cPacketLen++] = Byte.parseByte(emvTag5F36, 16); // 交易货币指数 M1
		} else {
			packet[cPacketLen++] = 0x00; // 交易货币指数 M1
		}

		return cPacketLen;
	}

	private int setMerName(byte[] packet, int cPacketLen) {
		packet[cPacketLen++] = 0x00;

		// One zero byte is written and 40 more are skipped, so 41 bytes are reserved and stay zero
		// because a new Java array is zero-filled.
		return cPacketLen + 40;
	}

	private int setTraceNo(byte[] packet, int cPacketLen, String traceNo) {
		byte[] traces = GPMethods.str2bytes(traceNo);
		// Only a trace number that converts to exactly 3 bytes, six hex digits, is copied;
		// otherwise the 3 bytes are skipped and stay zero.
		if (traces != null && traces.length == 3) {
			packet[cPacketLen++] = traces[0]; // 流水号 M1
			packet[cPacketLen++] = traces[1]; // 流水号 M1
			packet[cPacketLen++] = traces[2]; // 流水号 M1
		} else {
			cPacketLen += 3;
		}

		return cPacketLen;
	}

	private int setAmount(byte[] packet, int cPacketLen, long amount) {

		// The decimal digits go through hex conversion, so each pair of digits becomes one byte,
		// and six bytes are copied into the packet.
		byte amts[] = GPMethods.str2bytes(GPMethods.paddingLeft0(amount + "", 6));

		packet[cPacketLen++] = amts[0]; // 交易金额数据 M1
		packet[cPacketLen++] = amts[1]; // 交易金额数据 M1
		packet[cPacketLen++] = amts[2]; // 交易金额数据 M1
		packet[cPacketLen++] = amts[3]; // 交易金额数据 M1
		packet[cPacketLen++] = amts[4]; // 交易金额数据 M1
		packet[cPacketLen++] = amts[5]; // 交易金额数据 M1

		return cPacketLen;
	}

	private int setOtherAmount(byte[] packet, int cPacketLen, long otherAmount) {
		byte amts[] = GPMethods.str2bytes(GPMethods.paddingLeft0(otherAmount + "", 6));
		packet[cPacketLen++] = amts[0]; // 其他金额 M1
		packet[cPacketLen++] = amts[1]; // 其他金额 M1
		packet[cPacketLen++] = amts[2]; // 其他金额 M1
		packet[cPacketLen++] = amts[3]; // 其他金额 M1
		packet[cPacketLen++] = amts[4]; // 其他金额 M1
		packet[cPacketLen++] = amts[5]; // 其他金额 M1

		return cPacketLen;
	}

	private int setTransCurrCode(byte[] packet, int cPacketLen, String emvTag5F2A) {
		if (emvTag5F2A != null) {
			// A null currency code leaves its 2 bytes zero, but the offset still advances so later
			// fields keep their positions.
			byte[] code = GPMethods.str2bytes(GPMethods.paddingLeft0( emvTag5F2A, 2));
			packet[cPacketLen++] = code[0]; // 交易货币代码 M1
			packet[cPacketLen++] = code[1]; // 交易货币代码 M1
		} else {
			cPacketLen += 2;
		}
		return cPacketLen;
	}

	private int setTransDate(byte[] packet, int cPacketLen, String transDate) {
		String format = "yyyyMMdd";
		// Only the length is checked: any 8-character string is used as given, and anything else
		// is replaced by the current date.
		if (transDate == null || transDate.length() != format.length())
			transDate = new SimpleDateFormat(format, Locale.getDefault()).format(new Date());

		byte[] dates = GPMethods.str2bytes(transDate);
		// Index 0, the century byte, is skipped, so the packet holds year, month and day as one
		// byte each.
		packet[cPacketLen++] = dates[1]; // 交易日期 M1
		packet[cPacketLen++] = dates[2]; // 交易日期 M1
		packet[cPacketLen++] = dates[3]; // 交易日期 M1

		return cPacketLen;
	}

	private int setTransTime(byte[] packet, int cPacketLen, String transTime) {
		String format = "HHmmss";
		// As with the date, only the length is checked; any other length is replaced by the
		// current time, giving hours, minutes and seconds as three bytes.
		if (transTime == null || transTime.length() != format.length())
			transTime = new SimpleDateFormat(format, Locale.getDefault()).format(new Date());

		byte[] times = GPMethods.str2bytes(transTime);
		packet[cPacketLen++] = times[0]; // 交易时间 M1
		packet[cPacketLen++] = times[1]; // 交易时间 M1
		packet[cPacketLen++] = times[2]; // 交易时间 M1

		return cPacketLen;
	}

	private int setMerNo(byte[] packet, int cPacketLen, String emvTag9F16) {
		// The merchant number is copied only when it is 30 hex characters, that is 15 bytes;
		// otherwise those bytes stay zero. The offset advances by 15 either way, so later fields
		// keep their positions.
		if (emvTag9F16 != null && emvTag9F16.length() == 30) {
			byte[] buff = GPMethods.str2bytes(emvTag9F16);
			System.arraycopy(buff, 0, packet, cPacketLen, buff.length);
		}
		cPacketLen += 15;

		return cPacketLen;
	}

	private int setTerNo(byte[] packet, int cPacketLen, String emvTag9F1C) {
		// The terminal number follows the same rule: it is copied only when it is 16 hex
		// characters, 8 bytes, and the offset always moves by 8.
		if (emvTag9F1C != null && emvTag9F1C.length() == 16) {
			byte[] buff = GPMethods.str2bytes(emvTag9F1C);
			System.arraycopy(buff, 0, packet, cPacketLen, buff.length);
		}
		cPacketLen += 8;

		return cPacketLen;
	}

	private int setExtField(byte[] packet, int cPacketLen, Map<String, Object> extField) {
		StringBuilder sb = new StringBuilder();

		Set<String> keys = extField.keySet();
		for (String key : keys) {
			// These four tags are already written into fixed fields, so they are skipped. Each
			// other value is cast to String, so a value of any other type throws
			// ClassCastException.
			if ("5F36".equals(key) || "5F2A".equals(key) || "9F16".equals(key) || "9F1C".equals(key)) {
				continue;
			}
			String tlvData = TlvUtils.packet(key, (String) extField.get(key));
			// The TLV hex string is kept below 320 characters. The first entry that would reach
			// that size ends the loop, and later entries are dropped even if they are short; since
			// HashMap order is unspecified, which entries survive near the cap can vary.
			if ((sb.length() + tlvData.length()) >= 320) {
				break;
			} else {
				sb.append(tlvData);
			}
		}

		if (sb.length() > 0) {
			// The length byte counts bytes, half the hex characters: a single TLV "9F350122" of 8
			// characters writes 4. When no entry remains, neither the length byte nor any data is
			// written.
			packet[cPacketLen++] = (byte) (sb.length() / 2);
			byte[] extBuf = GPMethods.str2bytes(sb.toString());
			if (extBuf != null && extBuf.length > 0) {
				System.arraycopy(extBuf, 0, packet, cPacketLen, extBuf.length);
				cPacketLen += extBuf.length;
			}
		}

		return cPacketLen;
	}

}
