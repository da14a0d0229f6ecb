/*
 * Parses TLV-encoded EMV application records and CA public key records and registers them with the
 * POS EMV core. getInstance creates the shared loader on first use and initializes the core once.
 * addAppParams and addCapks walk a byte buffer tag by tag, fill one PosEmvAppList or PosEmvCapk,
 * hand it to the core and raise the matching TransactionFlags loaded flag. writeDefaultAids and
 * writeDefaultCapks pack each EmvDefaults string into bytes and feed it through those two parsers.
 */
package com.renletro.emv;

import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.renletro.log.LogUtil;

import java.math.BigInteger;

/**
 * 
 * EMV 资源写入与解析
 */
public class EmvConfigLoader {

	private static EmvConfigLoader instance = null;
	/**
	 * Shared by every instance and assigned only in getInstance, so the add methods depend on
	 * getInstance having run at least once.
	 */
	private static PosEmvCoreManager emvCore = null;
	
	/**
	 * The first call builds the loader and, in a separate check, fetches the default core and runs
	 * EmvEnvInit. Later calls reuse both, so the environment is initialized once per process.
	 */
	public static EmvConfigLoader getInstance(){
	    if (instance == null){
	        instance = new EmvConfigLoader();
	    }
	    if (emvCore == null){
	    	emvCore = PosEmvCoreManager.getDefault();
	    	emvCore.EmvEnvInit();
	    }
	    return instance;
	}
	
	
	/**
	 * Builds one application entry from the first len bytes of aid. It returns the core's result
	 * from EmvAddTermSptApp, or -1 when a header can't be parsed or a value would run past the
	 * array. A repeated tag overwrites the earlier value, and unknown tags are skipped.
	 */
	public int addAppParams(byte[] aid,int len) {
		LogUtil.debug(getClass(),"AID[" + len + "]" + HexUtils.toHexString(aid,len));
		PosEmvAppList  list = new PosEmvAppList();
		short[] tagInfo;
		byte[] tag;
		int indexoffset = 0;
		while (indexoffset < len) {

			LogUtil.debug(getClass(),"TLVParse start i=" + indexoffset);

			// tagInfo holds the tag, the value offset and the value length. The next header is
			// read at offset plus length.
			tagInfo = TlvParser.parseTlvHeader(aid, indexoffset);

			// The bound is checked against aid.length, not len, so a value that runs past len but
			// stays inside the array is still accepted.
			if (tagInfo == null || tagInfo.length != 3 || aid.length < tagInfo[1] + tagInfo[2]) {
				return -1;
			}
			LogUtil.debug(getClass(),"tagInfo.length=" + tagInfo.length);	

			short up = tagInfo[1];   //Value域偏移地址
			short low = tagInfo[2];  //Value域长度
			LogUtil.debug(getClass(),"TLVParse tagInfo[0]=" + HexUtils.toHexString(TlvParser.tagBytes(tagInfo[0]), false) + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
			tag = new byte[low];

			System.arraycopy(aid, up, tag, 0, low);
			LogUtil.debug(getClass(),"TLVParse buffer[" + HexUtils.toHexString(tag) + "]");

			switch (tagInfo[0]) {
			case (short) 0x9F06:
				System.arraycopy(tag, 0, list.AID, 0, low);
				list.AidLen = (byte) low;
				break;
			case (short) 0x9F1B:
				// BigInteger reads the bytes as a signed big-endian number. The bytes 00 00 27 10
				// give 10000, a leading byte of 0x80 or above gives a negative limit, and an empty
				// value throws NumberFormatException.
				list.FloorLimit = new BigInteger(tag).intValue();
				break;
			case (short) 0xDF11:
				System.arraycopy(tag, 0, list.TACDefault, 0, low);
				break;

			case (short) 0xDF01:
				list.SelFlag = tag[0];
				break;
			case (short) 0xDF15:
				// 添加Threshold参数
				list.Threshold = new BigInteger(tag).intValue();
				break;

			case (short) 0xDF18:
				// 添加 List.OnlinePinSpt 参数
				list.OnlinePinSpt = tag[0];
				
				break;
			case (short) 0x9F09:
			// Both tags fall through to the same Version copy, so whichever appears later in the
			// buffer wins.
			case (short) 0x9F08:
				System.arraycopy(tag, 0, list.Version, 0, low);
				
				break;
			// The value's hex digits are read as a decimal number: the single byte 0x50 becomes
			// "50" and then 50. A result above 127, or any nibble from A to F, makes parseByte
			// throw.
			case (short) 0xDF16:
				// 添加MaxTargetPer参数
				list.MaxTargetPer = Byte.parseByte(HexUtils.toHexString(tag, 0, low), 10);
				
				break;
			case (short) 0xDF17:
				// 添加TargetPer参数
				list.TargetPer = Byte.parseByte(HexUtils.toHexString(tag, 0, low), 10);
				
				break;
			case (short) 0xDF12:
				// 添加TACOnline参数
				System.arraycopy(tag, 0, list.TACOnline, 0, low);
				
				break;
			case (short) 0xDF13:
				// 添加TACDenial参数
				System.arraycopy(tag, 0, list.TACDenial, 0, low);
				break;
			case (short) 0xDF14:
				System.arraycopy(tag, 0, list.dDOL, 0, low);
				break;
			case (short) 0xDF20:
				list.IfContactlessTransMoneyLimitExist = 1;// 标记可选配置是否存在
				// This reads the hex digits as decimal in the same way as DF16: the bytes 00 00 10
				// 00 become "00001000", which is 1000. Results above Integer.MAX_VALUE are clamped
				// rather than wrapped.
				long cllen = Long.parseLong(HexUtils.toHexString(tag, 0, low), 10);
				if (cllen > Integer.MAX_VALUE) {
					list.ContactlessTransMoneyLimit = Integer.MAX_VALUE;
				} else {
					list.ContactlessTransMoneyLimit = (int)cllen;
				}
				LogUtil.debug(getClass(),"[0xDF20]" + list.ContactlessTransMoneyLimit);
				
				break;
			// Uses the same clamped decimal reading as DF20, with its own presence flag.
			case (short) 0xDF19:
				// 添加ContactlessOfflineTransMoneyLimit参数
				list.IfContactlessOfflineTransMoneyLimitExist = 1;// 标记可选配置是否存在
				long offlineLen = Long.parseLong(HexUtils.toHexString(tag, 0, low), 10);
				if (offlineLen > Integer.MAX_VALUE) {
					list.ContactlessOfflineTransMoneyLimit = Integer.MAX_VALUE;
				} else {
					list.ContactlessOfflineTransMoneyLimit = (int)offlineLen;
				}
				LogUtil.debug(getClass(),"[0xDF19]" + list.ContactlessOfflineTransMoneyLimit);
				
				break;
			case (short) 0xDF21:
				// 添加TermDoCvmMoneyLimit 参数
				list.IfTermDoCvmMoneyLimitExist = 1;// 标记可选配置是否存在
				long termDocvmlen = Long.parseLong(HexUtils.toHexString(tag, 0, low), 10);
				if (termDocvmlen > Integer.MAX_VALUE) {
					list.TermDoCvmMoneyLimit = Integer.MAX_VALUE;
				} else {
					list.TermDoCvmMoneyLimit = (int)termDocvmlen;
				}
				LogUtil.debug(getClass(),"[0xDF21]" + list.TermDoCvmMoneyLimit);
				
				break;
			// Sets all three related flags to 1 whatever the value is, then stores the value's
			// clamped decimal reading as DF20 does.
			case (short) 0x9F7B:
				String datastrd = HexUtils.toHexString(tag, 0, low);
				list.ucECTSIFlg = 1;
				list.ucECTSIVal = 1;// 设为存在标志
				list.ucECTTLFlg = 1;// 强制设为存在
				long termlen = Long.parseLong(datastrd, 10);
				if (termlen > Integer.MAX_VALUE) {
					list.ulECTTLVal = Integer.MAX_VALUE;
				} else {
					list.ulECTTLVal = (int)termlen;
				}
				LogUtil.debug(getClass(),"[0x9F7B]" + list.ulECTTLVal);
				
				break;
			default:
				break;
			}
			// Moving to the end of the current value is the only way this loop advances.
			indexoffset = tagInfo[1] + tagInfo[2];
			LogUtil.debug(getClass(),"TLVParse end i=" + indexoffset);

		};
		LogUtil.info(getClass(),"save aidParam");

		// These four settings are applied to every entry whatever the buffer contained, overriding
		// any value parsed above.
		list.RandTransSel = 1;
		list.VelocityCheck = 1;
		list.FloorLimitCheck = 1;
		list.TermLeastTransLimit = 10000;

		// The loaded flag is raised before the core call, so it is set even when EmvAddTermSptApp
		// reports failure.
		TransactionFlags.getInstance().setAidLoaded(true);
		return emvCore.EmvAddTermSptApp(list);
	};

	/**
	 * Parses one CA public key record with the same TLV walk as addAppParams. It returns
	 * EmvAddCapk's result, or -1 on a bad header, an overrun value or a modulus longer than 248
	 * bytes.
	 */
	public int addCapks(byte[] capk,int len) {
		LogUtil.debug(getClass(),"CAPK["+len+"]" + HexUtils.toHexString(capk,len));
		short[] tagInfo;
		byte[] tag;
		int index = 0;
		PosEmvCapk capkList = new PosEmvCapk();
		PosEmvCapk capkRevoked = new PosEmvCapk();
		while (index < len) {
			
			tagInfo = TlvParser.parseTlvHeader(capk,index);
			if (tagInfo == null || tagInfo.length != 3 || capk.length < tagInfo[1] + tagInfo[2]) {
				return -1;
			}
			LogUtil.debug(getClass(),"tagInfo.length=" + tagInfo.length);
			
			short up = tagInfo[1];   //Value域偏移地址
			short low = tagInfo[2];  //Value域长度
			LogUtil.debug(getClass(),"TLVParse tagInfo[0]=" + HexUtils.toHexString(TlvParser.tagBytes(tagInfo[0]), false) + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
			tag = new byte[low];
			
			System.arraycopy(capk,up,tag,0,low);	   
			
			LogUtil.debug(getClass(),"TLVParse buffer[" + HexUtils.toHexString(tag) + "]");
			
			switch (tagInfo[0]) {
			case (short) 0x9F06:
				System.arraycopy(tag,0,capkList.RID,0,low);
				break;
			case (short) 0x9F22:
				capkList.KeyID = tag[0];
				break;
				
			case (short) 0xDF05:
				// Only 8-byte and 4-byte dates are used. An 8-byte value drops its first two bytes
				// and runs the remaining six through BcdCodec.decode, while a 4-byte value drops
				// its first byte and copies three bytes as they are. Any other length leaves
				// ExpDate unchanged.
				if (tagInfo[2] == 8) {
					byte[] temp = new byte[6];
					System.arraycopy(tag, 2, temp, 0, 6);
					temp 	= BcdCodec.decode(temp, 0, 6, false);
					System.arraycopy(temp, 0, capkList.ExpDate, 0, temp.length);
				} else if (tagInfo[2] == 4) {
					byte[] temp = new byte[3];
					System.arraycopy(tag, 1, temp, 0, 3);
					System.arraycopy(temp, 0, capkList.ExpDate, 0, 3);
				}
				break;
			case (short) 0xDF02:
				// ModulLen is stored before the length check, but returning -1 discards the whole
				// record anyway.
				capkList.ModulLen = low;
				if (low > 248) {
					return -1;
				}
				System.arraycopy(tag,0,capkList.Modul,0,low);	
				break;
			case (short) 0xDF04:
				capkList.ExponentLen = low;
				System.arraycopy(tag,0,capkList.Exponent,0,low);
				break;
			case (short) 0xDF07:
				capkList.ArithInd = tag[0];
				break;
			case (short) 0xDF06:
				capkList.HashInd = tag[0];
				break;
			case (short) 0xDF03:
				System.arraycopy(tag,0,capkList.CheckSum,0,low);
				break;
			default:
				break;
			}
			
			index = tagInfo[1] + tagInfo[2];
			LogUtil.debug(getClass(),"TLVParse end i=" + index);
		}
		// As with the AID flag, this is set before EmvAddCapk runs and does not depend on its
		// result.
		TransactionFlags.getInstance().setCapkLoaded(true);
		return emvCore.EmvAddCapk(capkList);
	};
	
	/**
	 * Registers each default AID through addAppParams. The return codes are not checked, so a
	 * rejected entry does not stop the rest.
	 */
	public void writeDefaultAids() {
		LogUtil.debug(getClass(), "writeAid() >> ");
		EmvConfigLoader loader = EmvConfigLoader.getInstance();
		for (int i = 0; i < EmvDefaults.DEFAULT_AIDS.length; i++){
			String defaultAid = EmvDefaults.DEFAULT_AIDS[i];
			// Allocates one byte per two characters, rounded up: a 9-character string gets 4 + 1 =
			// 5 bytes.
			byte[] bytes = new byte[defaultAid.length() / 2 + defaultAid.length() % 2];
			BcdCodec.encode(defaultAid.getBytes(), 0, defaultAid.length(),  bytes, 0,  false);
			LogUtil.debug(getClass(), "AID[" + i + "]" + BcdCodec.bcdToString(bytes, bytes.length));
			loader.addAppParams(bytes, bytes.length);
		}
		LogUtil.debug(getClass()," END writeAid() %%%%%");
	}
	
	/**
	 * Follows the same flow as writeDefaultAids, feeding each default string to addCapks with its
	 * return code ignored.
	 */
	public void writeDefaultCapks() {
		LogUtil.debug(getClass(), "writeCapk() >> ");
		EmvConfigLoader loader = EmvConfigLoader.getInstance();
		for (int i = 0; i < EmvDefaults.DEFAULT_CAPKS.length; i++){
			String defaultCapk = EmvDefaults.DEFAULT_CAPKS[i];
			byte[] bytes = new byte[defaultCapk.length() / 2 + defaultCapk.length() % 2];
			BcdCodec.encode(defaultCapk.getBytes(), 0, defaultCapk.length(),  bytes, 0,  false);
			LogUtil.debug(getClass(), "CAPK[" + i + "]" + BcdCodec.bcdToString(bytes, bytes.length));
			loader.addCapks(bytes, bytes.length);
		}
		LogUtil.debug(getClass()," END writeCapk() %%%%%");
	}
}
