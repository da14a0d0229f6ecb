/*
 * Wraps a card-reader and key-storage device behind one method per operation, turning each request
 * into a command APDU and returning the reply. Public methods build a CommandApdu from a
 * PrivateCmd entry plus P1/P2 values. cmdResponse serialises it and sends it through the single
 * PosServiceSupport held by the instance. Replies are interpreted by a few private helpers: the
 * raw bytes (getValidDataFromResponse), a boolean that requires an exact 90 00
 * (isCmdExcuteSuccess), or a CommandResponseData holding the status word and hex data
 * (getCommandResponseData). Several commands take their INS byte and their random-number lengths
 * from the static CommonSubAppConfigParams, so getCommonSubAppConfigParam must run first for
 * getMscData, getEncPinblock, calculateMac, encrytedTrack2Data and updateMainKey to build correct
 * commands. The static CURRENT_SUBAPP_ID and pinFormat fields are shared by every instance.
 */
package com.cylalix.smartpos.tysmartposapi.inner.api;

import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.ccid.model.CommandApdu;
import com.cylalix.smartpos.tysmartposapi.ccid.model.ResponseApdu;
import com.cylalix.smartpos.tysmartposapi.ccid.port.CommonSubAppConfigParams;
import com.cylalix.smartpos.tysmartposapi.ccid.port.PrivateCmd;
import com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DeviceApi {
	private static final String TAG = "DeviceApi";

	/**
	 * isCmdExcuteSuccess compares the whole reply with these two bytes. A reply that carries any
	 * data in front of 90 00 therefore counts as a failure for the boolean-returning commands.
	 */
	private static final byte[] RESPONSE_SUCCESS = { (byte) 0x90, (byte) 0x00 };// 链路层正常时的返回值

	/**
	 * Put into the status code when an input check fails before anything is sent. Being negative,
	 * it cannot match a two-byte status word, which getCmdResponseStatusCode only produces in the
	 * range 0 to 0xFFFF.
	 */
	private static final int INVALID_ARGUMENT = -22;
	/**
	 * Serves both as the threshold above which sendSubpackageData splits data and as the size of
	 * each full chunk.
	 */
	private static final int MAX_DATA_LENGTH = 1024;// 单包最大数据长度
	/**
	 * The only path to the device. Every command, including cancel, goes through this object, so
	 * all instances built on the same support object share one device channel.
	 */
	private final PosServiceSupport mPosServiceSupport;
	
	/**
	 * Static and public, so it is shared by all instances. This class writes it only in
	 * startSubApplication, and only after a 0x9000 reply; until then it stays null.
	 */
	public static String CURRENT_SUBAPP_ID;// 当前子应用ID
	public static final String DEFAULT_SUBAPP_ID = "A000000000";// 默认应用ID

	/**
	 * Static, so setPinBlockFormat on any instance changes the P2 byte of every later
	 * getEncPinblock call on all instances. The value is cast to a byte without a range check.
	 */
	private static int pinFormat = 0;// 密码密文格式化参数，0第一种PIN格式;1第二种PIN格式；
										// 2第三种PIN格式，3第四种PIN格式;


	/**
	 * 开关卡通道的结果
	 * 
	 * @param commandApduBytes
	 * @return
	 */
	private CommandResponseData openCloseCardPipeResult(byte[] commandApduBytes) {
		// The data is a Boolean that is true only for status 0x9000. The status code is kept as
		// well, so a null or short reply shows up as -0x20 rather than just false.
		CommandResponseData crd = new CommandResponseData();
		int statusCode = getCmdResponseStatusCode(commandApduBytes);
		crd.setStatusCode(statusCode);
		if (statusCode == 0x9000) {
			crd.setData(true);
		} else {
			crd.setData(false);
		}
		return crd;
	}

	/**
	 * 直接返回返回值
	 * 
	 * @param commandApduBytes
	 * @return
	 */
	private byte[] getValidDataFromResponse(byte[] commandApduBytes) {
		// Returns the reply array itself, status word included, and returns null only for a null
		// reply. The byte[]-returning public methods therefore hand callers the trailing two
		// status bytes, and callers must strip them. The warning log below runs for every non-null
		// reply, successful or not.
		TYLog.i(TAG, "call getValidDataFromResponse ");
		TYLog.i(TAG,
				"cmd response:" + GPMethods.bytesToHexString(commandApduBytes));
		if (commandApduBytes == null) {

			TYLog.e(TAG, "cmd response is null");

			return null;
		}
		TYLog.w(TAG,
				"cmd excute fail:" + GPMethods.bytesToHexString(commandApduBytes));
		return commandApduBytes;
	}

	/**
	 * 获取命令状态码
	 * 
	 * @param commandApduBytes
	 * @return
	 */
	private int getCmdResponseStatusCode(byte[] commandApduBytes) {
		// At least two bytes are needed to hold a status word. Null or shorter input yields -0x20
		// (-32), which never equals 0x9000, so every caller treats it as a failure.
		if (commandApduBytes == null ||
				commandApduBytes.length < 2) {
			return -0x20;
		}
		
		// Combines the final two bytes with GPMethods.bytes2Int; callers compare the result with
		// 0x9000. For example, a reply ending 6A 83 gives 0x6A83 whatever data comes before it.
		return GPMethods.bytes2Int(new byte[] { commandApduBytes[commandApduBytes.length - 2],
				commandApduBytes[commandApduBytes.length - 1] });
	}

	/**
	 * 判断命令执行是否成功
	 * 
	 * @param commandApduBytes
	 * @return
	 */
	private boolean isCmdExcuteSuccess(byte[] commandApduBytes) {
		// This is exact array equality. {0x90,0x00} gives true, {0x01,0x90,0x00} gives false, and
		// a null reply gives false because Arrays.equals returns false when only one side is null.
		if (Arrays.equals(getValidDataFromResponse(commandApduBytes),
				RESPONSE_SUCCESS)) {
			return true;
		}

		return false;
	}

	/* ***********************************Private***********************************************************************************/

	public DeviceApi(PosServiceSupport posServiceSupport) {
		// Stores the transport. There is no null check, so a null argument fails only on the first
		// transceive or cancel.
		mPosServiceSupport = posServiceSupport;
	}

	private boolean isResponseApduValid(ResponseApdu responseApdu) {

		// Accepts status 0x6A83 (record not found) as valid, in addition to a successful
		// ResponseApdu, so an empty lookup is not reported as an error.
		if (responseApdu.isSuccess()) {
			return true;
		} else {
			if (responseApdu.getSwValue() == 0x6A83) {// 未找到记录
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 将命令信息转换为字节数组
	 * 
	 * @param commandApdu
	 * @return
	 */

	private byte[] apdu2Bytes(CommandApdu commandApdu) {

		// The serialised form is header followed by body, exactly as it goes to transceive.
		return commandApdu.toByteArray();
	}

	/**
	 * 发送命令
	 * 
	 * @param commandApdu
	 * @return
	 */
	private byte[] cmdResponse(CommandApdu commandApdu) {

		// Serialises the APDU twice, once for the log line and once for sending. The result is
		// whatever transceive returns, which may be null if the device gives no reply.
		TYLog.i(TAG,
				"cmd send:" + GPMethods.bytesToHexString(apdu2Bytes(commandApdu)));

		return transceive(apdu2Bytes(commandApdu));
	}

	/**
	 * 按数据域是否为空生成不同格式的命令
	 * @param cls
	 * @param ins
	 * @param p1
	 * @param p2
	 * @param data
	 * @return
	 */
	private CommandApdu createDiffCommandApduByDataField(byte cls, byte ins,
			byte p1, byte p2, byte[] data) {
		// A null body selects the int-argument constructor, which this class uses for every
		// command that has no data field. A non-null array, even an empty one, is sent as a data
		// field.
		CommandApdu commandApdu = null;
		if (data == null) {
			commandApdu = new CommandApdu(cls, ins, p1, p2, 0);
		} else {
			commandApdu = new CommandApdu(cls, ins, p1, p2, data);
		}

		return commandApdu;
	}

	/**
	 * 去掉前4字节命令头
	 * @param source
	 * @return
	 */
	private byte[] cutCmdHead(byte[] source) {
		// Removes the four header bytes CLA INS P1 P2; for example, a 7-byte array becomes its
		// last 3 bytes. An input of 4 bytes or fewer returns null, not an empty array.
		if (source == null) {
			return null;
		}
		byte[] after = null;
		if (source.length > 4) {
			int num = source.length - 4;
			after = new byte[num];
			System.arraycopy(source, 4, after, 0, num);
		}
		return after;
	}

	/**
	 * 改变返回值的格式
	 * @param source
	 * @return
	 */
	private byte[] cutCmdResponseStatusCode(byte[] source) {
		if (source == null) {
			return null;
		}
		// Needs at least two bytes, otherwise the array size is negative and a
		// NegativeArraySizeException is thrown. getEmvRandom calls it only after a 0x9000 status,
		// which guarantees two bytes.
		byte[] after = new byte[source.length - 2];
		System.arraycopy(source, 0, after, 0, source.length - 2);
		return after;
	}

	/**
	 * 将返回值解析为状态码和数据
	 * @param commandApduBytes
	 * @return
	 */
	private CommandResponseData getCommandResponseData(byte[] commandApduBytes) {
		// The ResponseApdu is built before the null check, so ResponseApdu itself receives a null
		// reply when the device returns none.
		ResponseApdu responseApdu = new ResponseApdu(commandApduBytes);
		CommandResponseData crd = new CommandResponseData();
		if (commandApduBytes != null) {
			try {
				// The status code is set only for a non-empty reply, and the data only when
				// ResponseApdu reports success, as a hex string. A null or empty reply leaves both
				// at the defaults of CommandResponseData. Parsing exceptions are printed and
				// swallowed.
				if (commandApduBytes.length > 0) {
					crd.setStatusCode(responseApdu.getSwValue());
					if (responseApdu.isSuccess()) {
						crd.setData(GPMethods.bytesToHexString(responseApdu.getData()));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return crd;
	}

	/**
	 * 计算完整包的个数
	 * @param data
	 * @return
	 */
	private int numOfPackage(byte[] data) {
		// Integer division counts full chunks only: 2500 bytes give 2, and exactly 1024 bytes give
		// 1. sendSubpackageData sends the remainder separately.
		return data.length / MAX_DATA_LENGTH;
	}

    /**
     * 将指令分包发送
     *
     * @param cls
     * @param ins
     * @param para
     * @param data
     * @return
     */
    private byte[] sendSubpackageData(byte cls, byte ins, byte para, byte[] data) {
        // Data up to 1024 bytes goes in one command with P1 0. P1 marks the chunk role: 1 for the
        // first chunk, 2 for a middle chunk, 3 for the last.
        if (data.length <= MAX_DATA_LENGTH) {
            CommandApdu commandApdu = new CommandApdu(cls, ins, (byte) 0, para, data);
            return getValidDataFromResponse(cmdResponse(commandApdu));
        } else if (data.length > MAX_DATA_LENGTH) {
            // Worked example with 2500 bytes: numOfSubpacket is 2. Bytes 0-1023 go with P1=1,
            // bytes 1024-2047 with P1=2, and the 452 remaining bytes with P1=3. With 1025 bytes
            // there is no P1=2 chunk, only P1=1 and then a 1-byte P1=3 chunk.
            int numOfSubpacket = numOfPackage(data);
            byte[] response = null;
            for (int i = 0; i < numOfSubpacket; i++) {
                byte[] packet = Arrays.copyOfRange(data, i * MAX_DATA_LENGTH, i * MAX_DATA_LENGTH + MAX_DATA_LENGTH);
                if (i == 0) {
                    CommandApdu commandApdu = new CommandApdu(cls, ins, (byte) 1, para, packet);
                    response = getValidDataFromResponse(cmdResponse(commandApdu));
                } else if (response == null) {
                    break;
                } else {
                    CommandApdu commandApdu = new CommandApdu(cls, ins, (byte) 2, para, packet);
                    response = getValidDataFromResponse(cmdResponse(commandApdu));
                }
            }

            if (response == null) {
                return null;
            }

            //Lc<=1024
            int num = numOfSubpacket * MAX_DATA_LENGTH;
            // When the length is an exact multiple of 1024 (for example 2048), the range is empty
            // and the closing P1=3 command carries a zero-length data field.
            byte[] packet = Arrays.copyOfRange(data, num, data.length);
            CommandApdu commandApdu = new CommandApdu(cls, ins, (byte) 3, para, packet);
            // Only the reply to the closing chunk reaches the caller, status word included; the
            // replies to earlier chunks are discarded.
            return getValidDataFromResponse(cmdResponse(commandApdu));
        } else {
            return null;
        }
    }


    /**
     * 分割子应用配置参数
     *
     * @param source
     * @return
     */
    private String splitSubAppInfo(String source) {
        // The source is the hex string of the whole configuration reply, two characters per byte.
        // It must be at least 64 characters (32 bytes) long, otherwise the substring calls throw
        // StringIndexOutOfBoundsException.
        if (source == null) {
            return null;
        }

        // num is the hex length without the 4-character status word. It decides below whether the
        // character pair at offsets 220-222 (byte 110) exists; if it does not, "07" is used
        // instead.
        int num = source.length() - 4;

        //交易标签
        String transactionFlag = source.substring(8, 16);
        //磁道交易降级
        String demotionFlag = source.substring(18, 20);
        //磁道随机数
        String randomNumFlag = source.substring(22, 54);
        int sum = 0;
        // Counts how many of the 16 bytes at offsets 22-54 (bytes 11-26) equal the single byte at
        // offsets 18-20 (byte 9). The comparison is on hex text, and both sides come from the same
        // string, so their letter case matches.
        for (int i = 0; i < 16; i++) {
            String temp = randomNumFlag.substring(i * 2, i * 2 + 2);
            if (demotionFlag.equals(temp)) {
                sum++;
            }
        }
        // Turns the count into two hex characters: 5 becomes "05", 12 becomes "0c", and 16 becomes
        // "10". The result always fits the 2-character slots that getCommonSubAppConfigParam
        // reads.
        if (sum < 16) {
            randomNumFlag = "0" + Integer.toHexString(sum);
        } else {
            randomNumFlag = Integer.toHexString(sum);
        }
        TYLog.d(TAG, "length of random in SubAppConfigParams:" + randomNumFlag);

        //限次确认密码
        String decOnlineLimitFlag = source.substring(54, 56);
        //确认密码交易降级
        String onLineDemotionFlag = source.substring(58, 60);
        //密码交易随机数
        String decOnlineRandomNumLengthFlag = source.substring(62, 64);

        // Builds a 26-character string. Chars 0-8 are source 8-16; 8-10 are "00"; 10-12 the count;
        // 12-14 source 54-56; 14-16 source 58-60; 16-18 and 18-20 the count; 20-22 source 220-222
        // or "07"; 22-24 source 62-64; 24-26 the count. getCommonSubAppConfigParam parses these
        // fixed offsets, so the two methods must change together.
        String newSubAppConfigParamInfo = transactionFlag + "00" + randomNumFlag +
                decOnlineLimitFlag + onLineDemotionFlag + randomNumFlag + randomNumFlag +

                ((num >= 222) ? source.substring(220, 222) : "07") +
                decOnlineRandomNumLengthFlag + randomNumFlag;
        return newSubAppConfigParamInfo;
    }

    /**
	 * 调用计算mac接口，根据类型来调用不同计算方式
	 * @param macSource
	 * @param macType
	 * @param macKeys
	 * @return
	 */
	public CommandResponseData calcMac(String macSource, int macType, String... macKeys) {
		// Type 0 selects calcMacUnion, 1 selects calcMacX99 and 2 selects calcMacX919. Any other
		// value also falls back to calcMacUnion, so an unknown type never produces an error.
		if (macType == 0) {
			return calcMacUnion(macSource, macKeys);
		} else if (macType == 1) {
			return calcMacX99(macSource, macKeys);
		} else if (macType == 2) {
			return calcMacX919(macSource, macKeys);
		} else {
			return calcMacUnion(macSource, macKeys);
		}

	}

	/**
	 * 银联标准计算mac,
	 * @param macSrc
	 * @param keys 密钥，若为空时，则使用MAK密钥
	 * @return
	 */
	private CommandResponseData calcMacUnion(String macSrc, String... keys) {
		// Only the first key string is used. With a key, each encryptData call prepends it and
		// switches to the CBC command. Without one, the device uses its stored key selected by the
		// keyidx argument.
		byte[] key = (keys != null && keys.length > 0) ? GPMethods.str2bytes(keys[0]) : null;

		// 将数据用3DES密钥加密，得到中间值
		byte[] data = GPMethods.str2bytes(macSrc);
		byte[] srcData = null;
		// Pads with zero bytes up to a multiple of 8: 13 bytes become 16, and 16 stay 16. An empty
		// input stays empty, and the 8-byte copy below then throws, so macSrc must decode to at
		// least one byte.
		if ((data.length % 8) != 0) {
			srcData = Arrays.copyOf(data, data.length + (8 - data.length % 8));
		} else {
			srcData = Arrays.copyOf(data, data.length);
		}

		byte[] compareData = new byte[8];

		System.arraycopy(srcData, 0, compareData, 0, 8);

		// XORs every 8-byte block into the first one. For 24 bytes that is block0 ^ block1 ^
		// block2. No device call happens before this point.
		for (int i = 1; i < srcData.length / 8; i++) {
			byte[] srcData8byte = new byte[8];

			System.arraycopy(srcData, 8 * i, srcData8byte, 0, 8);

			byte[] xorData = GPMethods.doXOR(compareData, srcData8byte);

			compareData = xorData;
		}

		String compareString = GPMethods.bytesToHexString(compareData);
		// The 8-byte XOR result becomes 16 uppercase hex characters, whose ASCII bytes are split
		// into two 8-byte halves. left holds the first 8 characters and right the last 8.
		byte[] unionPayData = compareString.toUpperCase().getBytes();
		byte[] left = new byte[8];
		System.arraycopy(unionPayData, 0, left, 0, 8);
		byte[] right = new byte[8];
		System.arraycopy(unionPayData, 8, right, 0, 8);

		// 后8字节根据MAK密钥调用加密接口得到新的值
		CommandResponseData middleResponse = key==null ? encryptData(4, left, 0x00):
				encryptData(4, left, 0x00, key);
		// A failed first encryption is returned as is, carrying the device status code and no MAC.
		if (middleResponse == null || middleResponse.getStatusCode() != 0x9000) {
			return middleResponse;
		}

		// The response data is the hex string written by getCommandResponseData. It is decoded
		// back to bytes before XORing with the right-hand ASCII half.
		byte[] middleResultRaw = GPMethods.str2bytes((String) middleResponse.getData());

		byte[] middleResult = GPMethods.doXOR(middleResultRaw, right);

		// 得到的结果再用MAK密钥调用加密接口，并取结果前8字节做为最终结果。
		CommandResponseData response = key==null ? encryptData(4, middleResult, 0x00):
				encryptData(4, middleResult, 0x00, key);
		// Only a 0x9000 reply is post-processed; any other status is returned unchanged.
		if (response != null && response.getStatusCode() == 0x9000) {
			byte[] finalResultRaw = GPMethods.str2bytes((String) response.getData());

			String finalResultString = GPMethods.bytesToHexString(finalResultRaw);
			byte[] finalData = new byte[8];
			// Takes the ciphertext as uppercase hex and keeps the ASCII codes of its first 8
			// characters. The stored data is therefore the hex of those 8 ASCII characters.
			// Ciphertext starting 1A 2B 3C 4D gives the characters "1A2B3C4D", stored as
			// "3141324233433444".
			System.arraycopy(finalResultString.toUpperCase().getBytes(), 0, finalData, 0, 8);

			response.setStatusCode(0x9000);
			response.setData(GPMethods.bytesToHexString(finalData));
		}

		return response;
	}

	/**
	 * x919标准计算mac
	 * @param macSrc 待计算mac的报文
	 * @param keys 备用密钥，若为空时，则使用MAK密钥
	 * @return
	 */
	private CommandResponseData calcMacX919(String macSrc, String... keys) {
		// The key handling is the same as in calcMacUnion: the first string becomes a CBC key
		// prefix, and no key means device-held keys are chosen by index.
		byte[] key = (keys != null && keys.length > 0) ?
				GPMethods.str2bytes(keys[0]): null;

		// 将数据用3DES密钥加密，得到中间值
		byte[] data = GPMethods.str2bytes(macSrc);
		byte[] srcData = null;
		if ((data.length % 8) != 0) {
			// Uses the same zero padding to a multiple of 8 as the other MAC variants. macSrc must
			// decode to at least one byte, or the first 8-byte copy throws.
			srcData = Arrays.copyOf(data, data.length + (8 - data.length % 8));
		} else {
			srcData = Arrays.copyOf(data, data.length);
		}

		byte[] compareData = new byte[8];

		System.arraycopy(srcData, 0, compareData, 0, 8);
		CommandResponseData middleResponse;
		// Chains the blocks: each round encrypts the running value with key index 0x00 and XORs
		// the next plain block into it. For 3 blocks this is E(E(b0)^b1)^b2. A device error ends
		// the loop and is returned.
		for (int i = 1; i < srcData.length / 8; i++) {
			byte[] srcData8byte = new byte[8];

			System.arraycopy(srcData, 8 * i, srcData8byte, 0, 8);

			middleResponse = key==null ? encryptData(4, compareData, 0x00):
					encryptData(4, compareData, 0x00, key);
			if (middleResponse == null || middleResponse.getStatusCode() != 0x9000) {
				return middleResponse;
			}

			byte[] middleResultRaw = GPMethods.str2bytes((String) middleResponse.getData());

			byte[] xorData = GPMethods.doXOR(middleResultRaw, srcData8byte);

			compareData = xorData;
		}

		// 得到的结果再用MAK密钥调用加密接口，并取结果前8字节做为最终结果。
		CommandResponseData responseData;
		// Encrypts the last chained value with key index 0x00, then below with index 0x01, then
		// with 0x00 again. Each step decodes the previous hex result, and the first failing step's
		// response is returned.
		responseData = key==null ? encryptData(4, compareData, 0x00):
				encryptData(4, compareData, 0x00, key);
		if (responseData == null || responseData.getStatusCode() != 0x9000) {
			return responseData;
		}

		byte[] lastCmdResultRaw = GPMethods.str2bytes((String) responseData.getData());

		// 得到的结果再用使用备用密钥调用加密接口
		responseData = key==null ? encryptData(4, lastCmdResultRaw, 0x01):
				encryptData(4, lastCmdResultRaw, 0x01, key);
		if (responseData == null || responseData.getStatusCode() != 0x9000) {
			return responseData;
		}

		lastCmdResultRaw = GPMethods.str2bytes((String) responseData.getData());

		// 得到的结果再用MAK密钥调用加密接口
		responseData = key==null ? encryptData(4, lastCmdResultRaw, 0x00):
				encryptData(4, lastCmdResultRaw, 0x00, key);
		if (responseData != null && responseData.getStatusCode() == 0x9000) {
			byte[] finalResultRaw = GPMethods.str2bytes((String) responseData.getData());

			byte[] finalData = new byte[8];
			// Keeps the first 8 raw bytes of the last ciphertext as the MAC, hex-encoded. Unlike
			// calcMacUnion, there is no ASCII conversion.
			System.arraycopy(finalResultRaw, 0, finalData, 0, 8);

			responseData.setStatusCode(0x9000);
			responseData.setData(GPMethods.bytesToHexString(finalData));
		}

		return responseData;
	}

	/**
	 * X99 标准计算mac
	 * @param macSrc
	 * @param keys
	 * @return
	 */
	private CommandResponseData calcMacX99(String macSrc, String... keys) {
		// Uses the same key choice, zero padding and block chaining as calcMacX919.
		byte[] key = (keys != null && keys.length > 0) ?
				GPMethods.str2bytes(keys[0]) : null;

		// 将数据用3DES密钥加密，得到中间值
		byte[] data = GPMethods.str2bytes(macSrc);
		byte[] srcData = null;
		if ((data.length % 8) != 0) {
			srcData = Arrays.copyOf(data, data.length + (8 - data.length % 8));
		} else {
			srcData = Arrays.copyOf(data, data.length);
		}

		byte[] compareData = new byte[8];

		System.arraycopy(srcData, 0, compareData, 0, 8);
		CommandResponseData middleResponse;

		// For each block after the first, the running value is encrypted with key index 0x00 and
		// XORed with the next block. A failing response ends the method immediately.
		for (int i = 1; i < srcData.length / 8; i++) {
			byte[] srcData8byte = new byte[8];

			System.arraycopy(srcData, 8 * i, srcData8byte, 0, 8);

			middleResponse = key==null ? encryptData(4, compareData, 0x00):
					encryptData(4, compareData, 0x00, key);
			if (middleResponse == null || middleResponse.getStatusCode() != 0x9000) {
				return middleResponse;
			}

			byte[] middleResultRaw = GPMethods.str2bytes((String) middleResponse.getData());

			byte[] xorData = GPMethods.doXOR(middleResultRaw, srcData8byte);

			compareData = xorData;
		}

		// 得到的结果再用MAK密钥调用加密接口，并取结果前8字节做为最终结果。
		CommandResponseData responseData;
		// A single final encryption with index 0x00 closes the chain. Unlike calcMacX919, no 0x01
		// step follows, so the two variants give different MACs for the same key.
		responseData = key==null ? encryptData(4, compareData, 0x00):
				encryptData(4, compareData, 0x00, key);
		if (responseData != null && responseData.getStatusCode() == 0x9000) {
			byte[] finalResultRaw = GPMethods.str2bytes((String) responseData.getData());

			byte[] finalData = new byte[8];
			System.arraycopy(finalResultRaw, 0, finalData, 0, 8);

			responseData.setStatusCode(0x9000);
			responseData.setData(GPMethods.bytesToHexString(finalData));
		}

		return responseData;
	}

	/* ***********************************Public Api*********************************************************************************/

	public byte[] calcMac(byte type, byte[] macData) {
		// The caller's type becomes P2, and data over 1024 bytes is split by sendSubpackageData.
		// The return value is the raw reply to the last chunk, status word included.
		return sendSubpackageData(PrivateCmd.CmdCalcMac.getCls(), PrivateCmd.CmdCalcMac.getIns(), type, macData);
	}

	/**
	 * 计算mac
	 * 
	 * @param data
	 * @param p2
	 * @param params
	 * @return CommandResponseData
	 */
	public CommandResponseData calculateMac(String data, byte p2, Object... params) {

		CommandResponseData responseData = new CommandResponseData();
		String strData;
		try {
			// The hex text must be non-empty and of even length after trimming. A rejected input
			// gets INVALID_ARGUMENT, and nothing is sent.
			if (data == null || data.trim().length() == 0
					|| data.trim().length() % 2 != 0) {

				TYLog.e(TAG, "mac data length error");
				responseData.setStatusCode(INVALID_ARGUMENT);
				return responseData;
			}

			byte[] byteData = GPMethods.str2bytes(data);
			StringBuilder builder = new StringBuilder();
			if (params == null || params.length <= 0) {
				// Without extra parameters, the call is refused only if the configuration expects
				// a random value (getCalculateMacRandomLen > 0). A random length of 0 means no
				// random is required.
				if (CommonSubAppConfigParams.getCalculateMacRandomLen() > 0) {
					TYLog.e(TAG, "no random number input detected.");
					responseData.setStatusCode(INVALID_ARGUMENT);
					return responseData;
				}

			} else {
				// Extra parameters are read only when a random length is configured, and only
				// params[0] as a String. A non-String first parameter is skipped, and the command
				// is then built without a random prefix.
				if (CommonSubAppConfigParams.getCalculateMacRandomLen() > 0) {
					if (params[0] instanceof String) {
						TYLog.d(TAG, "mac random number is  "
								+ params[0]);
						strData = (String) params[0];
						if (strData.trim().length() % 2 != 0) {
							TYLog.e(TAG,
									"input invalid:input random number length error.");
							responseData.setStatusCode(INVALID_ARGUMENT);
							return responseData;

						} else if (strData.trim().length() != CommonSubAppConfigParams.getCalculateMacRandomLen()*2) {
							TYLog.e(TAG,
									"input invalid:input random number length not consistent with cmd format");
							responseData.setStatusCode(INVALID_ARGUMENT);
							return responseData;
						}
						builder.append(strData);
					}

					TYLog.e(TAG, "detect valid random number input.");
				}
			}

			// 随机数拼接到数据前
			if (builder.length() > 0) {
				// Puts the random in front of the MAC data: random "0102" and data 0A0B are sent
				// as 01 02 0A 0B.
				byteData = GPMethods.str2bytes(builder.toString()
						+ GPMethods.bytesToHexString(byteData));
			}

			if (byteData != null) {
				TYLog.i(TAG, "prepare to calculate mac");
				TYLog.d(TAG,
						"srcData:" + GPMethods.bytesToHexString(byteData));
			}
			byte[] cmd = null;
			// Bodies under 256 bytes use a one-byte length after the 4-byte header. Longer bodies
			// use three length bytes: a zero in header position 4, then the two bytes written
			// below.
			if (byteData.length < 256) {
				cmd = new byte[byteData.length + 5];// 4byte header +1byte
														// length,lengths<256
			} else {
				cmd = new byte[byteData.length + 7];// 4byte header +3byte
														// length,lengths>=256
			}
			// The INS byte comes from the device configuration via getMacIns rather than from
			// PrivateCmd, so getCommonSubAppConfigParam must have run first.
			byte[] cmdHead = { PrivateCmd.CommonSubCmdClcMac.getCls(),
					CommonSubAppConfigParams.getMacIns(), (byte) 0x00, (byte) 0x00,
					0x00 };

			// Only P2 0x00 or 0x80 is accepted. Any other mode returns INVALID_ARGUMENT without
			// sending.
			if (p2 == (byte) 0x00 || p2 == (byte) 0x80) {

				cmdHead[3] = p2;

			} else {
				TYLog.e(TAG,
						"Operation fail:command P2 input error,the mode to calculate mac is not supported currently");
				responseData.setStatusCode(INVALID_ARGUMENT);
				return responseData;
			}

			if (byteData.length < 256) {
				// byteData.length <256 Lc
				cmdHead[4] = (byte) byteData.length;
			}

			System.arraycopy(cmdHead, 0, cmd, 0, 5);

			if (byteData.length < 256) {// byteData.length < 256
				System.arraycopy(byteData, 0, cmd, 5, byteData.length);

			} else {// byteData.length >= 256
				// Worked example with 300 bytes: header byte 4 stays 0x00, then 0x01 and 0x2C
				// follow (300 = 1*256 + 44). The data starts at offset 7.
				cmd[5] = (byte) (byteData.length / 256);
				cmd[6] = (byte) (byteData.length % 256);

				System.arraycopy(byteData, 0, cmd, 7, byteData.length);

			}
			// The hand-built frame goes straight to transceive, bypassing CommandApdu and the send
			// log in cmdResponse.
			byte[] response = transceive(cmd);

			int statusCode = getCmdResponseStatusCode(response);
			responseData.setStatusCode(statusCode);
			if (statusCode == 0x9000) {
				// Takes the reply as hex without its 2 status bytes. The first 16 characters are
				// the MAC, and any characters after them are a random from the device appended to
				// the data. A reply shorter than 16 hex characters keeps status 0x9000 but sets no
				// data.
				String res = GPMethods.bytesToHexString(response,
						response.length - 2);
				String macCode = "";
				String randomNum = "";
				if (res.length() >= 16) {
					macCode = res.substring(0, 16);// mac左16位
					randomNum = macCode;// mac输出随机数
					responseData.setData(macCode);// mac
					if (res.length() > 16) {// mac输出随机数

						randomNum = res.substring(16);
						responseData.setData(macCode + randomNum);
					}
				}
				TYLog.d(TAG, "result mac is " + macCode);
				TYLog.d(TAG, "result generation random is " + randomNum);
			}

		} catch (Exception e) {
			// Any exception while building or parsing is logged and swallowed. The returned object
			// keeps whatever status was set before the failure.
			TYLog.e(TAG, "error occurs trying to calculate mac");
			e.printStackTrace();
		}

		return responseData;
	}

	/**
	 * 用于终止一些能长时间阻塞的命令
	 */
	public void cancel() {
		// Delegates to the transport so that a command waiting on the device can be interrupted
		// from another caller.
		mPosServiceSupport.cancel();
	}

	/**
	 * 关闭IC卡通道
	 * 
	 * @return CommandResponseData
	 */
	public CommandResponseData closeIC() {

		// The pipe command uses P1 to choose the action: 0x01 closes and 0x00 opens, as in openIC.
		// P2 is a bit per channel: 0x01 magnetic stripe, 0x02 IC, 0x04 NFC, and 0x08/0x10/0x20 for
		// the PSAM slots.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) 0x02, 0);

		return openCloseCardPipeResult(cmdResponse(commandApdu));
	}

	/**
	 * 关闭MSC通道
	 * 
	 * @return CommandResponseData
	 */
	public CommandResponseData closeMsc() {

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) 0x01, 0);

		return openCloseCardPipeResult(cmdResponse(commandApdu));
	}

	/**
	 * 关闭NFC通道
	 * 
	 * @return CommandResponseData
	 */
	public CommandResponseData closeNFC() {

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) 0x04, 0);

		return openCloseCardPipeResult(cmdResponse(commandApdu));
	}

	/**
	 * cardNo 1, 2 and 3 map to the bits 0x08, 0x10 and 0x20. Any other value leaves P2 at 0x00,
	 * which selects no channel bit.
	 */
	public CommandResponseData closePSAMCard(int cardNo) {
		byte p2 = (byte) 0x00;
		if (cardNo == 3) {
			p2 = (byte) 0x20;
		} else if (cardNo == 2) {
			p2 = (byte) 0x10;
		} else if (cardNo == 1) {
			p2 = (byte) 0x08;
		}

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, p2, 0);

		return openCloseCardPipeResult(cmdResponse(commandApdu));
	}

	/**
	 * 设置自定义数据缓存
	 * 
	 * @param type
	 * 
	 * @param bytes
	 * @return boolean
	 */
	public boolean customCacheStorage(int type, byte[] bytes) {

		// type 3 gives P1/P2 = 01/00, type 2 gives 00/01, and type 4 gives 01/01. Every other type
		// falls back to 00/00.
		byte p1 = 0x00, p2 = 0x00;
		if (type == 3) {
			p1 = 0x01;
			p2 = 0x00;
		} else if (type == 2) {
			p1 = 0x00;
			p2 = 0x01;

		} else if (type == 4) {
			p1 = 0x01;
			p2 = 0x01;
		}
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdCustomCacheStorage.getCls(),
				PrivateCmd.CommonSubCmdCustomCacheStorage.getIns(), p1, p2, bytes);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	public CommandResponseData decreaseValue(byte blockNum, byte sector, byte[] bytes) {

		TYLog.i(TAG, "call decreaseValue");

		// The block number goes in P1 and the sector in P2; the value bytes form the body.
		// increaseValue, writeBlock and writeValue use the same layout.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdDecreaseValue.getCls(),
				PrivateCmd.CmdDecreaseValue.getIns(), blockNum, sector, bytes);
		return getCommandResponseData(cmdResponse(commandApdu));
	}
	
	public byte[] decrypt(int type, byte[] bytes) {

		// The int type is cast to a byte for P1, so only its low 8 bits are sent; 256 arrives as
		// 0.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMDecrypt.getCls(),
				PrivateCmd.CmdHSMDecrypt.getIns(), (byte) type,
				(byte) 0x00, bytes);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	/**
	 * 删除证书
	 * 
	 * @param slotIndex
	 * @param indexArray
	 * @return boolean
	 */
	public boolean deleteCertificate(int slotIndex, byte[] indexArray) {

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMDeleteCertificate.getCls(),
				PrivateCmd.CmdHSMDeleteCertificate.getIns(), (byte) slotIndex, (byte) 0x00,
				indexArray);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 删除密钥对
	 * 
	 * @param data
	 * @return boolean
	 */
	public boolean deleteKeyPair(byte[] data) {

		// Uses the same command as deleteCertificate, with P1 fixed at 0 and the caller's bytes as
		// the body.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMDeleteCertificate.getCls(),
				PrivateCmd.CmdHSMDeleteCertificate.getIns(), (byte) 0x00, (byte) 0x00,
				data);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * DUKPT更新BDK
	 * @param keyIndex
	 * @param bdk
	 * @return
	 */
	public CommandResponseData dukptUpdateBDK(int keyIndex, String bdk) {
		TYLog.i(TAG, " call dukptUpdateBDK ");
		byte[] data = GPMethods.str2bytes(bdk);
		// The DUKPT commands differ only in P1: 0x02 here, 0x03 for the IPEK update and 0x00 for
		// the KSN update. The key index always goes in P2.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdDukptUpdate.getCls(),
				PrivateCmd.CommonSubCmdDukptUpdate.getIns(),
				(byte) 0x02,
				(byte) keyIndex, data);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * DUKPT更新IPEK
	 * @param keyIndex
	 * @param bdk
	 * @return
	 */
	public CommandResponseData dukptUpdateIPEK(int keyIndex, String bdk) {
		TYLog.i(TAG, " call dukptUpdateIPEK ");
		byte[] data = GPMethods.str2bytes(bdk);
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdDukptUpdate.getCls(),
				PrivateCmd.CommonSubCmdDukptUpdate.getIns(),
				(byte) 0x03,
				(byte) keyIndex, data);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * DUKPT更新KSN
	 * @param keyIndex
	 * @param ksn
	 * @return
	 */
	public CommandResponseData dukptUpdateKSN(int keyIndex, String... ksn) {
		TYLog.i(TAG, " call dukptUpdateKSN ");

		// Data is read from ksn[0] only for key index 1 or 3, so those indexes need at least one
		// string, or an ArrayIndexOutOfBoundsException is thrown. Any other index, or a value that
		// decodes to an empty array, sends the command without a body.
		byte[] data = (keyIndex != 0x01 && keyIndex != 0x03) ? null : GPMethods.str2bytes(ksn[0]);
		CommandApdu commandApdu;
		if (data == null || data.length == 0) {
			commandApdu = new CommandApdu(
					PrivateCmd.CommonSubCmdDukptUpdate.getCls(),
					PrivateCmd.CommonSubCmdDukptUpdate.getIns(),
					(byte) 0x00,
					(byte) keyIndex, 0);
		} else {
			commandApdu = new CommandApdu(
					PrivateCmd.CommonSubCmdDukptUpdate.getCls(),
					PrivateCmd.CommonSubCmdDukptUpdate.getIns(),
					(byte) 0x00,
					(byte) keyIndex, data);
		}

		return getCommandResponseData(cmdResponse(commandApdu));
	}

	public byte[] emvAidParamManage(byte p1, byte p2, byte[] bytes) {
		// createDiffCommandApduByDataField sends a null body as a bodiless command. The same
		// helper serves the CAPK, blacklist and terminal-parameter commands below.
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(
				PrivateCmd.CmdEmvAidParamManage.getCls(),
				PrivateCmd.CmdEmvAidParamManage.getIns(), p1, p2, bytes)));
	}

	public byte[] emvCapkBlackManage(byte p1, byte p2, byte[] bytes) {
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(
				PrivateCmd.CmdEmvCapkBlackManage.getCls(),
				PrivateCmd.CmdEmvCapkBlackManage.getIns(), p1, p2, bytes)));
	}

	public byte[] emvCapkParamManage(byte p1, byte p2, byte[] bytes) {
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(
				PrivateCmd.CmdEmvCapkParamManage.getCls(),
				PrivateCmd.CmdEmvCapkParamManage.getIns(), p1, p2, bytes)));
	}

	public byte[] emvGetRandom() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdEmvGetRandom.getCls(),
				PrivateCmd.CmdEmvGetRandom.getIns(), (byte) 0x00, (byte) 0x00, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public byte[] emvGetRsaDecrypt(byte[] bytes) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdEmvGetRsaDecrypt.getCls(),
				PrivateCmd.CmdEmvGetRsaDecrypt.getIns(), (byte) 0, (byte) 0, bytes);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public byte[] emvGetSha1Hash(byte[] bytes) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdEmvGetSha1Hash.getCls(),
				PrivateCmd.CmdEmvGetSha1Hash.getIns(), (byte) 0, (byte) 0, bytes);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public boolean emvGetSm2VerifySign(byte[] bytes) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdEmvGetSm2VerifySign.getCls(),
				PrivateCmd.CmdEmvGetSm2VerifySign.getIns(), (byte) 0, (byte) 0, bytes);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	public byte[] emvGetSm3Hash(byte[] bytes) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdEmvGetSm3Hash.getCls(),
				PrivateCmd.CmdEmvGetSm3Hash.getIns(), (byte) 0, (byte) 0, bytes);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

    public byte[] emvIcCardPassThrough(byte[] bytes) {
        CommandApdu commandApdu = new CommandApdu(PrivateCmd.EMVIcCardPassThrough.getCls(),
        		PrivateCmd.EMVIcCardPassThrough.getIns(), (byte) 0, (byte) 0, bytes);
		// The reply is used directly rather than through getValidDataFromResponse, so that the
		// status word can be stripped.
		byte[] result = cmdResponse(commandApdu);
		if (result == null) {
			TYLog.w(TAG, "emvIcCardPassThrough recv null");
			return null;
		}
		// Drops the last two status bytes and returns only the card data, so the caller cannot see
		// the status. A reply shorter than 2 bytes throws NegativeArraySizeException.
		byte[] out = new byte[result.length - 2];
		System.arraycopy(result, 0, out, 0, result.length - 2);
		return out;
    }

	public byte[] emvNfcPassThrough(byte[] bytes) {
		TYLog.d(TAG, "准备发指令");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.EMVNfcPassThrough.getCls(),
				PrivateCmd.EMVNfcPassThrough.getIns(), (byte) 0, (byte) 0, bytes);
		byte[] result = cmdResponse(commandApdu);
		if (result == null) {
			TYLog.w(TAG, "emvNfcPassThrough recv null");
			return null;
		}
		TYLog.d(TAG, "指令回复完成");
		// As in emvIcCardPassThrough, the status word is removed without being checked, and the
		// reply must be at least 2 bytes long.
		byte[] out = new byte[result.length - 2];
		System.arraycopy(result, 0, out, 0, result.length - 2);
		return out;
	}

	public byte[] emvPanBlackManage(byte p1, byte p2, byte[] bytes) {
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(
				PrivateCmd.CmdEmvPanBlackManage.getCls(),
				PrivateCmd.CmdEmvPanBlackManage.getIns(), p1, p2, bytes)));
	}

	public byte[] emvTerParamManage(byte p1, byte p2, byte[] bytes) {
		TYLog.d(TAG, "======emvTerParamManage======"
				+ GPMethods.bytesToHexString(bytes));
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(
				PrivateCmd.CmdEmvTerParamManage.getCls(),
				PrivateCmd.CmdEmvTerParamManage.getIns(), p1, p2, bytes)));
	}

	public byte[] encrypt(int type, byte[] bytes) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMEncrypt.getCls(),
				PrivateCmd.CmdHSMEncrypt.getIns(), (byte) type, (byte) 0x00, bytes);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public CommandResponseData encryptData(int cryptMod, byte[] bytes, int keyidx, byte[]... initial) {
		byte ins = PrivateCmd.CommonSubCmdEncryptData.getIns();
		// When a key is passed, the CBC variant of the command is chosen and the body becomes key
		// followed by data. Without one, the plain command carries only the data and the device
		// uses its stored key at keyidx.
		if (initial != null && initial.length > 0) {
			ins = PrivateCmd.CommonSubCmdEncryptDataCbc.getIns();
			// The buffer reserves exactly 8 extra bytes. A key longer than 8 bytes overflows it
			// and throws, and a shorter key leaves trailing zero bytes after the data.
			byte[] dataBuf = new byte[bytes.length + 8];
			System.arraycopy(initial[0], 0, dataBuf, 0, initial[0].length);
			System.arraycopy(bytes, 0, dataBuf, initial[0].length, bytes.length);
			bytes = dataBuf;
		}
		// P1 carries cryptMod and P2 the key index, both cast to a byte. The calcMac variants
		// always pass cryptMod 4.
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CommonSubCmdEncryptData.getCls(),
				ins, (byte) cryptMod, (byte) keyidx, bytes);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

    public byte[] encryptData(byte[] bytes) {
        // Uses the chunked sender with P2 0, so any data length is accepted. The caller gets the
        // raw reply to the final chunk.
        return sendSubpackageData(PrivateCmd.CmdPinPadEncryptData.getCls(), PrivateCmd.CmdPinPadEncryptData.getIns(),
                (byte) 0, bytes);
    }

	public CommandResponseData encrytedTrack2Data(String random, String data) {
		CommandResponseData crd = new CommandResponseData();

		// The required random length comes from the device configuration loaded by
		// getCommonSubAppConfigParam.
		byte swipeCardRandomLength = CommonSubAppConfigParams.getEncrytDataRandomLen();
		if (random == null) {

			// A null random is accepted only when the configuration needs no random (length 0 or
			// less). Otherwise the call fails with INVALID_ARGUMENT before sending.
			if (swipeCardRandomLength > 0) {
				TYLog.e(TAG, "device param random is not null");
				crd.setStatusCode(INVALID_ARGUMENT);
				return crd;
			}

			CommandApdu commandApdu = new CommandApdu(
					PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getCls(),
					PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getIns(), (byte) 0,
					(byte) 0, GPMethods.str2bytes(data));

			byte[] response = cmdResponse(commandApdu);
			int statusCode = getCmdResponseStatusCode(response);
			crd.setStatusCode(statusCode);
			if (statusCode != 0x9000) {
				return crd;
			}
			// Converts the whole reply except the status word into hex. The reply length is safe
			// here because a 0x9000 status guarantees at least two bytes.
			String res = GPMethods.bytesToHexString(response, response.length - 2);
			crd.setData(res);
		} else {

			if (swipeCardRandomLength < 0) {
				TYLog.e(TAG, "device param random is null");
				crd.setStatusCode(INVALID_ARGUMENT);
				return crd;
			}

			// The random must be exactly twice the configured byte length in hex characters, so a
			// length of 8 needs 16 characters. With a configured length of 0, only an empty string
			// passes.
			if (random.length() != CommonSubAppConfigParams.getEncrytDataRandomLen() * 2) {
				TYLog.e(TAG, " random length error");
				crd.setStatusCode(INVALID_ARGUMENT);
				return crd;
			}

			CommandApdu commandApdu = new CommandApdu(
					PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getCls(),
					PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getIns(), (byte) 0,
					(byte) 0, GPMethods.str2bytes(random + data));

			byte[] response = cmdResponse(commandApdu);
			int statusCode = getCmdResponseStatusCode(response);
			crd.setStatusCode(statusCode);
			if (statusCode != 0x9000) {
				return crd;
			}
			String res = GPMethods.bytesToHexString(response, response.length - 2);
			crd.setData(res);
		}

		return crd;
	}

	public byte[] encrytedTrackData(byte[] bytes) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.EncrytedTrackData.getCls(),
				PrivateCmd.EncrytedTrackData.getIns(), (byte) 0, (byte) 0, bytes);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}
	
	public byte[] exchangeAPDUCmd(byte length,byte[] bytes) {
		TYLog.i(TAG, "call exchangeAPDUCmd ");
		// The caller's length byte is sent as P2 with P1 0; the bytes form the body.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdExchangeAPDUCmd.getCls(),
				PrivateCmd.CmdExchangeAPDUCmd.getIns(),
				(byte) 0, length, bytes);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	/**
	 * 生成证书请求文件
	 * 
	 * @return byte[]
	 */
	public byte[] generateCSR() {
		return null;
	}

	public byte[] generateKeyPair(byte p2, byte[] bytes) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMGenerateKeyPair.getCls(),
				PrivateCmd.CmdHSMGenerateKeyPair.getIns(), (byte) 0, p2, bytes);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public byte[] generateRandom(byte length) {
		// The requested length travels in P2, with no data field.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMGenerateRandom.getCls(),
				PrivateCmd.CmdHSMGenerateRandom.getIns(), (byte) 0, length, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public byte[] getAlgorithms() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMGetAlgorithms.getCls(),
				PrivateCmd.CmdHSMGetAlgorithms.getIns(), (byte) 0, (byte) 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public CommandResponseData getBatchAndFlowNum() {
		CommandResponseData crd = new CommandResponseData();
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdBatchAndFlowNum.getCls(),
				PrivateCmd.CommonSubCmdBatchAndFlowNum.getIns(), (byte) 0, (byte) 0xFF, 0);

		// The first exchange is used only to read the status. On 0x9000 the same command is sent a
		// second time to fetch the data.
		int statusCode = getCmdResponseStatusCode(cmdResponse(commandApdu));
		crd.setStatusCode(statusCode);
		if (statusCode != 0x9000) {
			return crd;
		}

		// The data is the hex of the whole second reply, status word included. That reply is not
		// checked, so it may differ from the first.
		String result = GPMethods.bytesToHexString(getValidDataFromResponse(cmdResponse(commandApdu)));
		crd.setData(result);

		return crd;
	}

	public byte[] getCertificate(int slotIindex, int indexType, byte[] indexArray) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMGetCertificate.getCls(),
				PrivateCmd.CmdHSMGetCertificate.getIns(), (byte) slotIindex,
				(byte) indexType, indexArray);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public void getCommonSubAppConfigParam() {
		TYLog.d(TAG, "try to get sub app params");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdGetCmdConfigParam.getCls(),
				PrivateCmd.CommonSubCmdGetCmdConfigParam.getIns(), (byte) 0x01,
				(byte) 0x00, 0);
		byte[] response = cmdResponse(commandApdu);

		// This guard only ensures the reply is at least 4 bytes long. The INS bytes read below
		// need 8 bytes, and splitSubAppInfo needs 32.
		if (response == null || response.length < 4) {
			TYLog.e(TAG,
					"get sub app params fail:response null or length error");
			return;
		}

		int statusCode = getCmdResponseStatusCode(response);
		if (statusCode != 0x9000) {
			TYLog.e(TAG, "get sub app params fail,statusCode:"
					+ statusCode);
			return;
		}
		
		TYLog.d(TAG, "get sub app params success");

		// Reply bytes 4 to 7 hold the INS bytes used later by getMscData, getEncPinblock,
		// calculateMac and updateMainKey.
		CommonSubAppConfigParams.setSwipeCardIns(response[4]);
		CommonSubAppConfigParams.setPinIns(response[5]);
		CommonSubAppConfigParams.setMacIns(response[6]);
		CommonSubAppConfigParams.setMasterKeyUpdateIns(response[7]);

		String replacedString = splitSubAppInfo(
				GPMethods.bytesToHexString(response));
		// Each setting is two hex characters at the fixed offsets that splitSubAppInfo produces.
		// Characters 10-12 hold the count of bytes that matched byte 9, so this length comes from
		// that count.
		CommonSubAppConfigParams.setSwipeCardRandomLen((byte) Integer.valueOf(
				replacedString.substring(10, 12), 16).intValue());
		CommonSubAppConfigParams.setSwipeCardDownGradeTransactionLen((byte) Integer
				.valueOf(replacedString.substring(12, 14), 16).intValue());
		CommonSubAppConfigParams.setInputPinTimeoutLen((byte) Integer.valueOf(
				replacedString.substring(14, 16), 16).intValue());
		CommonSubAppConfigParams.setInputPinRandomLen((byte) Integer.valueOf(
				replacedString.substring(16, 18), 16).intValue());
		// The MAC random length comes from offsets 18-20, which hold the same count as the
		// swipe-card and PIN random lengths.
		CommonSubAppConfigParams.setCalculateMacRandomLen((byte) Integer
				.valueOf(replacedString.substring(18, 20), 16).intValue());
		// The batch/flow tag comes from reply byte 110 when the reply is long enough; otherwise it
		// is 0x07. getMscData compares decoded TLV tags against this value.
		CommonSubAppConfigParams.setBatchflowTag((byte) Integer.valueOf(
				replacedString.substring(20, 22), 16).intValue());
		CommonSubAppConfigParams.setEncTrackType((byte) Integer.valueOf(
				replacedString.substring(22, 24), 16).intValue());
		// The encrypted-data random length is taken from the last slot, which again holds the
		// matching-byte count.
		int encrytDataRandomLength = Integer.valueOf(
				replacedString.substring(24, 26), 16);
		TYLog.d(TAG, "EncrytDataRandomLen:"
				+ encrytDataRandomLength);
		CommonSubAppConfigParams
				.setEncrytDataRandomLen((byte) encrytDataRandomLength);

	}

	public String getDevicePN() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.GetKSN.getCls(),
				PrivateCmd.GetKSN.getIns(), (byte) 0x01, (byte) 0x03, 0);

		byte[] bufferResponse = cmdResponse(commandApdu);
		ResponseApdu responseApdu = new ResponseApdu(bufferResponse);
		// Reads tag 3 from the TLV map of the response data and turns it into text with the
		// platform default charset. A failed command, or a missing or empty tag, gives an empty
		// string rather than null.
		if (responseApdu.isSuccess()) {
			byte[] pn = TlvUtils
					.builderTlvMap(
							GPMethods.bytesToHexString(responseApdu.getData()))
					.get(3);
			if (pn != null && pn.length > 0) {
				return new String(pn);
			}
		}
		return "";
	}

	public String getDeviceSN() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdGetDevInfo.getCls(),
				PrivateCmd.CmdGetDevInfo.getIns(), (byte) 0x01, (byte) 0x06, 0);

		byte[] response = cmdResponse(commandApdu);

		int statusCode = getCmdResponseStatusCode(response);
		if (statusCode == 0x9000) {
			// The status word is removed before the TLV parse, and the serial number is looked up
			// under tag 0x86. Any failure returns an empty string.
			byte[] tlv = new byte[response.length - 2];
			System.arraycopy(response, 0, tlv, 0, response.length - 2);

			byte[] sn = TlvUtils.builderTlvMap(GPMethods.bytesToHexString(tlv)).get(
					0x86);
			if (sn != null && sn.length > 0) {
				return new String(sn);
			}
		}

		return "";
	}

	public CommandResponseData getEmvRandom() {
		CommandResponseData crd = new CommandResponseData();
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.GetEmvRandom.getCls(),
				PrivateCmd.GetEmvRandom.getIns(), (byte) 0, (byte) 0, 0);
		byte[] result = cmdResponse(commandApdu);

		int statusCode = getCmdResponseStatusCode(result);
		crd.setStatusCode(statusCode);
		if (statusCode == 0x9000) {
			// After a 0x9000 status the status word is removed, so the data holds only the random
			// bytes.
			result = cutCmdResponseStatusCode(result);
			crd.setData(result);
		}

		return crd;
	}

	public CommandResponseData getEncPinblock(String pinpadTimeout, int type, byte keyidx,
			Object... managerNum) {
		CommandResponseData crd = new CommandResponseData();
		// Only type 1 builds and sends a command. For any other type, an untouched
		// CommandResponseData is returned without contacting the device.
		if (type == 1) {
			
			StringBuilder param = new StringBuilder();
			// The timeout text is prepended only if it is exactly 16 characters after trimming.
			// Any other length is silently left out.
			if (pinpadTimeout != null && pinpadTimeout.trim().length() == 16) {
				param.append(pinpadTimeout);
			}
			int cardNumRes = 0;
			String str;
			// Validation failures in this method return null, not the result object, so callers
			// must check for null before reading the status.
			if (managerNum == null || managerNum.length <= 0) {
				if (CommonSubAppConfigParams.getInputPinRandomLen()>0) {
					TYLog.e(TAG, "no random number or input pin timeout input detected.");
					crd.setStatusCode(INVALID_ARGUMENT);
					return null;
				}

			} else {
				// cardNumRes is the index of the card-number argument: 1 when managerNum[0] holds
				// a random, 0 when no random is configured.
				cardNumRes = 1;
				if (1 > managerNum.length) {
					TYLog.e(TAG, "user didn't set input card number");
					crd.setStatusCode(INVALID_ARGUMENT);
				}
				if (CommonSubAppConfigParams.getInputPinRandomLen() > 0) {
					if (managerNum[0] instanceof String) {
						
						str = (String) managerNum[0];
						TYLog.d(TAG, "input pin string random is " + str);
						if (str.trim().length() % 2 != 0) {
							TYLog.e(TAG,
									"input invalid:input random number length error.");
							crd.setStatusCode(INVALID_ARGUMENT);
							return null;
						} else if (str.trim().length() != CommonSubAppConfigParams
								.getInputPinRandomLen() * 2) {
							TYLog.e(TAG,
									"input invalid:input random number length not consistent with cmd format");
							crd.setStatusCode(INVALID_ARGUMENT);
							return null;
						}
						param.append(str);
						TYLog.d(TAG, "detect valid random number input.");
					} else {
						TYLog.e(TAG, "input random number formate error,only String  is permitted.");
						crd.setStatusCode(INVALID_ARGUMENT);
						return null;
					}
				} else {
					cardNumRes = 0;
				}

				// Key index 0 is the only case that adds a card number. The element at cardNumRes
				// must exist and be a String; it is hex-encoded by str2HexStr.
				if (keyidx == 0) {
					if (managerNum[cardNumRes] instanceof String) {
						str = (String) managerNum[cardNumRes];
						TYLog.e(TAG, "input pin other param is " + str);
						param.append(GPMethods.str2HexStr(str));
						TYLog.e(TAG, "detected card number.");
					} else {
						TYLog.e(TAG, "input card number formate error,only byte is permitted.");
						crd.setStatusCode(INVALID_ARGUMENT);
						return null;
					}
				}
			}
			
			CommandApdu commandApdu;
			byte[] commandApduBytes;

			// The key index goes in P1 and the shared pinFormat in P2. The INS byte comes from the
			// device configuration.
			if (param.length() > 0) {
				commandApdu = new CommandApdu(
						PrivateCmd.CommonSubCmdGetPinBlock.getCls(),
						CommonSubAppConfigParams.getPinIns(),
						keyidx,
						(byte) pinFormat, GPMethods.str2bytes(param.toString()));
			} else {
				commandApdu = new CommandApdu(
						PrivateCmd.CommonSubCmdGetPinBlock.getCls(),
						CommonSubAppConfigParams.getPinIns(),
						keyidx,
						(byte) pinFormat, 0);
			}
			commandApduBytes = cmdResponse(commandApdu);

			int statusCode = getCmdResponseStatusCode(commandApduBytes);
			crd.setStatusCode(statusCode);
			if (statusCode == 0x9000) {

				TYLog.d(TAG, "get enc pinblock error code is 9000");
				// Splits the reply hex without its status word. The first 16 characters are the
				// PIN block, and any remaining characters are a device random appended after it.
				String res = GPMethods.bytesToHexString(commandApduBytes,commandApduBytes.length- 2);
				String encPinBlock = "";
				String generalRandom = "";
				if (res.length() >= 16) {
					encPinBlock = res.substring(0, 16);// pinblock左16位
					generalRandom = encPinBlock;
					TYLog.i(TAG, "encPinblock:" + encPinBlock);
					crd.setData(encPinBlock);
					if (res.length() > 16) {// 输出随机数
						generalRandom = res.substring(16);
						TYLog.i(TAG, "generalRandom:" + generalRandom);
						crd.setData(encPinBlock + generalRandom);
					}
				}

			}
		}
		
	
		return crd;
	}

	public CommandResponseData getEncryptedUnionDefinedTerminalSN(byte[] termSN, byte[] keyNo) {
		CommandResponseData crd = new CommandResponseData();

		if (termSN == null || termSN.length == 0) {
			TYLog.e(TAG, "TerminalSN null.");
			crd.setStatusCode(INVALID_ARGUMENT);
			return crd;
		} else if (keyNo == null || keyNo.length == 0) {
			TYLog.e(TAG, "scatterFactor null.");
			crd.setStatusCode(INVALID_ARGUMENT);
			return crd;
		}

		// The buffer is sized to hold exactly the terminal serial number followed by the key
		// number.
		ByteBuffer tempTransBytes = ByteBuffer.allocate(termSN.length + keyNo.length);
		tempTransBytes.put(termSN);
		tempTransBytes.put(keyNo);
		((Buffer) tempTransBytes).flip();
		// array() returns the whole backing array regardless of position, so it holds termSN
		// followed by keyNo. Calling flip through the Buffer type binds to the method Buffer
		// declares.
		byte[] content = tempTransBytes.array();

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.GetEncryptedKSN.getCls(),
				PrivateCmd.GetEncryptedKSN.getIns(), (byte) 0x00,
				(byte) 0x00, content);
		byte[] result = cmdResponse(commandApdu);
		int statusCode = getCmdResponseStatusCode(result);
		crd.setStatusCode(statusCode);
		if (statusCode == 0x9000) {
			byte[] keySN = new byte[result.length - 2];
			System.arraycopy(result, 0, keySN, 0, result.length - 2);
			// The returned bytes without the status word become a String in the platform default
			// charset.
			crd.setData(new String(keySN));
		}

		return crd;
	}

	public byte[] getFreeSpace() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMGetFreeSpace.getCls(),
				PrivateCmd.CmdHSMGetFreeSpace.getIns(), (byte) 0, (byte) 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public CommandResponseData getMerchantAndTerminalNo() {
		CommandResponseData crd = new CommandResponseData();

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.GetMerAndTerNum.getCls(),
				PrivateCmd.GetMerAndTerNum.getIns(), (byte) 0x01, (byte) 0x00, 0);
		byte[] result = cmdResponse(commandApdu);
		int statusCode = getCmdResponseStatusCode(result);
		crd.setStatusCode(statusCode);
		if (statusCode == 0x9000) {
			byte[] tlv = new byte[result.length - 2];
			// The reply without its status word is returned as plain text, not as hex or TLV.
			System.arraycopy(result, 0, tlv, 0, result.length - 2);
			crd.setData(new String(tlv));
		}

		return crd;

	}

	/**
	 * 读磁条卡数据
	 * 
	 * @param randomNumDemotionFlag
	 * 
	 * @return CardInfo
	 */

	public CardInfo getMscData(Object... randomNumDemotionFlag) {
		CardInfo cardInfo = new CardInfo();
		
		StringBuilder builder = new StringBuilder();
		int factorIdentifier = 0;
		String strData;

		if (randomNumDemotionFlag == null
				|| randomNumDemotionFlag.length <= 0) {
			// With no arguments, the call is refused when either the random length or the
			// downgrade-flag length is configured. On that path the method returns null.
			if (CommonSubAppConfigParams.getSwipeCardRandomLen()
					+ CommonSubAppConfigParams.getSwipeCardDownGradeTransactionLen() > 0) {
				TYLog.e(TAG, "no random number or downgrade transaction flag input detected.");
				cardInfo.setStatusCode(INVALID_ARGUMENT);
				return null;
			}
		} else {
			factorIdentifier = 0;
			if (CommonSubAppConfigParams.getSwipeCardRandomLen() > 0) {
				// When a random is configured, it must be a String at index 0 of exactly twice the
				// configured length. A non-String at index 0 is skipped without error, but the
				// index still moves on.
				if (randomNumDemotionFlag[0] instanceof String) {
					strData = (String) randomNumDemotionFlag[0];
					TYLog.d(TAG, "swipe card random is " + strData);
					if (strData.trim().length() % 2 != 0) {
						cardInfo.setStatusCode(INVALID_ARGUMENT);
						TYLog.e(TAG, "input invalid:input random number length error.");
						return null;
					} else if (strData.trim().length() != CommonSubAppConfigParams.getSwipeCardRandomLen()*2) {
						TYLog.e(TAG, "input invalid:input random number length not consistent with cmd format");
						cardInfo.setStatusCode(INVALID_ARGUMENT);
						return null;
					}
					builder.append(strData);
				}

				TYLog.e(TAG, "detect valid random number input.");
				factorIdentifier += 1;
			}

			if (CommonSubAppConfigParams.getSwipeCardDownGradeTransactionLen() > 0) {
				// The downgrade flag is optional even when configured. If it is present, it must
				// be a Byte at the index after any random, and is appended as two hex characters.
				if ((factorIdentifier + 1) > randomNumDemotionFlag.length) {
					TYLog.d(TAG, "user didn't input downgrade transaction flag");
				} else {
					if (randomNumDemotionFlag[factorIdentifier] instanceof Byte){
						strData = GPMethods.bytesToHexString(new byte[]{(Byte)randomNumDemotionFlag[factorIdentifier]});
						builder.append(strData);
						TYLog.e(TAG, "detect valid downgrade flag input.");
					}else{
						TYLog.e(TAG, "input downgrade transaction flag formate error,only byte is permitted.");
						cardInfo.setStatusCode(INVALID_ARGUMENT);
						return null;
					}
				}
			}
			
		}

		CommandApdu commandApdu;
		// The INS byte is the swipe-card value from the device configuration, and the body is the
		// random and flag bytes, if any.
		if (builder.length() > 0) {
			commandApdu = new CommandApdu(
					PrivateCmd.CommonSubCmdMscData.getCls(),
					CommonSubAppConfigParams.getSwipeCardIns(),
					(byte) 0, (byte) 0,
					GPMethods.str2bytes(builder.toString()));
		} else {
			commandApdu = new CommandApdu(
					PrivateCmd.CommonSubCmdMscData.getCls(),
					CommonSubAppConfigParams.getSwipeCardIns(),
					(byte) 0, (byte) 0, 0);
		}

		byte[] response = cmdResponse(commandApdu);
		int statusCode = getCmdResponseStatusCode(response);
		cardInfo.setStatusCode(statusCode);
		if (statusCode == 0x9000) {
			// The reply without its status word is parsed as a TLV list. Fewer than four entries
			// ends parsing, leaving status 0x9000 and empty card fields.
			byte[] tlv = new byte[response.length - 2];
			System.arraycopy(response, 0, tlv, 0, response.length - 2);

			List<Tlv> tlvList = TlvUtils
					.builderTlvList(GPMethods.bytesToHexString(tlv));
			if (tlvList == null || tlvList.size() < 4) {
				TYLog.e(TAG, "track data back is not enough！");
				return cardInfo;
			}

			for (Tlv child : tlvList) {
				if (child.getValue() == null || child.getValue().length() == 0) {
					continue;
				}
				String childValue = child.getValue();
				// Tags are parsed as decimal integers. A tag equal to the configured batch/flow
				// tag is stored as the batch number before the switch, so it takes priority over
				// cases 1 to 8.
				if (Integer.parseInt(child.getTag()) == CommonSubAppConfigParams.getBatchflowTag()) {
					cardInfo.setBatchFlowNum(childValue);
					TYLog.d(TAG,
							"checkCard batchFlowNum:" + childValue);
					continue;
				}

				switch (Integer.parseInt(child.getTag())) {
				case 1:
					// If an 'f' appears anywhere after the first character, the last character is
					// removed, so "6222f" becomes "6222". Only a lowercase f is matched.
					if (childValue.indexOf("f") > 0) {
						childValue = childValue
								.substring(0, childValue.length() - 1);
					}
					cardInfo.setCardNumber(childValue);
					TYLog.d(TAG,
							"checkCard cardNumber:" + childValue);
					break;
				case 2:
				{
					// A trailing 'f' is removed only when the configured encrypted-track type is
					// 0x01; other types keep the value exactly as received.
					if (CommonSubAppConfigParams.getEncTrackType() == 0x01 && childValue.endsWith("f")) {
						childValue = childValue.substring(0, childValue.length() - 1);
					}

					TYLog.d(TAG,
							"checkCard encTrack2Ex:" + childValue);

					cardInfo.setEncTrack2Ex(childValue);
				}
					break;
				case 3:

					if (CommonSubAppConfigParams.getEncTrackType() == 0x01 && childValue.endsWith("f")) {
						childValue = childValue
								.substring(0, childValue.length() - 1);
					}

					cardInfo.setEncTrack3Ex(childValue);

					TYLog.d(TAG,
							"checkCard encTrack3Ex:" + childValue);
					break;
				case 4:
					cardInfo.setExpiryDate(childValue);
					TYLog.d(TAG,
							"checkCard expiryDate:" + childValue);
					break;
				case 5:
					// 服务码3位，可能带F填充，去掉
					if (childValue.endsWith("f")) {
						childValue = childValue.substring(0, childValue.length() - 1);
					}
					cardInfo.setServiceCode(childValue);
					TYLog.d(TAG,
							"checkCard serviceCode:" + childValue);
					break;
				case 6:
					cardInfo.setRandomNum(childValue);
					TYLog.d(TAG,
							"checkCard randomNum:" + childValue);
					break;

				case 7:
					cardInfo.setBatchFlowNum(childValue);
					TYLog.d(TAG,
							"checkCard batchFlowNum:" + childValue);
					break;
				case 8:
				{
					// 日志中按字符显示磁道1数据，保存的仍是原值
					String logValue = childValue;
					// For track type 0x01 the hex value is decoded and shown as characters in the
					// log only; cardInfo receives the hex value unchanged.
					if (CommonSubAppConfigParams.getEncTrackType() == 0x01 && childValue != null)
					{
						byte[] bytes = GPMethods.str2bytes(childValue);
						StringBuilder tmp = new StringBuilder();
						for (byte b : bytes) {
							tmp.append((char) b);
						}
						logValue = tmp.toString();
					}
					cardInfo.setEncTrack1Ex(childValue);
					TYLog.d(TAG,
							"checkCard encTrack1Ex:" + logValue);
				}
					break;
				}
			}
		}

		return cardInfo;
	}

	/**
	 * 获取随机数
	 * 
	 * @return CommandResponseData
	 */
	public CommandResponseData getRandom() {
		// Sent with an int argument of 8 and no body. The result carries the status and, on
		// success, the data as hex.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdGetRandom.getCls(),
				PrivateCmd.CmdGetRandom.getIns(), (byte) 0x00, (byte) 0x00, 0x08);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

    public byte[] getRandom(byte[] bytes) {
        CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdPinPadGetRandom.getCls(),
        		PrivateCmd.CmdPinPadGetRandom.getIns(), (byte) 0, (byte) 0, bytes);
        return getValidDataFromResponse(cmdResponse(commandApdu));
    }

	/**
	 * Type A接口初始化和应答请求
	 * 
	 * @return CommandResponseData
	 */
	public CommandResponseData getRfCardATR() {
		TYLog.i(TAG, "call getRfCardATR ");

		// Uses the same command as isCardExists but through the four-argument constructor, with P2
		// 0 and no length argument.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdIsCardExists.getCls(),
				PrivateCmd.CmdIsCardExists.getIns(), (byte) 0x00, (byte) 0x00);

		return getCommandResponseData(cmdResponse(commandApdu));
	}

	public byte[] getRsaDecrypt(byte[] bytes) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.EmvGetRsaDecrypt.getCls(),
				PrivateCmd.EmvGetRsaDecrypt.getIns(), (byte) 0x00, (byte) 0x00, bytes);
		byte[] result = cmdResponse(commandApdu);
		if (result == null) {
			TYLog.w(TAG, "getRsaDecrypt recv null");
			return null;
		}
		// The status word is removed without being checked, and a reply shorter than 2 bytes
		// throws NegativeArraySizeException.
		byte[] out = new byte[result.length - 2];
		System.arraycopy(result, 0, out, 0, result.length - 2);
		return out;
	}

	/**
	 * 读取器件序列号
	 * 
	 * @return byte[]
	 */
	public byte[] getSN() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdGetSN.getCls(),
				PrivateCmd.CmdGetSN.getIns(), (byte) 0x00, (byte) 0x00, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public byte[] getSha1Hash(byte[] bytes) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.EmvGetSha1Hash.getCls(),
				PrivateCmd.EmvGetSha1Hash.getIns(),
				(byte) 0x00, (byte) 0x00, bytes);
		byte[] result = cmdResponse(commandApdu);
		if (result == null) {
			TYLog.w(TAG, "getRsaDecrypt recv null");
			return null;
		}
		// Strips the last two bytes in the same way as getRsaDecrypt, with the same 2-byte
		// minimum.
		byte[] out = new byte[result.length - 2];
		System.arraycopy(result, 0, out, 0, result.length - 2);
		return out;
	}

	/**
	 * 获取签名次数
	 * 
	 * @return byte[]
	 */
	public byte[] getSignNum() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdGetSignNum.getCls(),
				PrivateCmd.CmdGetSignNum.getIns(), (byte) 0x00, (byte) 0x00, 0);
		// Returns the transport reply directly, with the status word or null, without passing it
		// through any helper.
		return cmdResponse(commandApdu);
	}


	public byte getTamperStatus() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.TamperStatus.getCls(),
				PrivateCmd.TamperStatus.getIns(), (byte) 0x00, (byte) 0x00, 1);
		byte[] result = cmdResponse(commandApdu);

		if (result == null || result.length == 0) {
			TYLog.d(TAG, "getTamperStatus:response null");
			// -1 stands for both a missing reply and a reply that is too short, so the caller
			// cannot tell the two apart.
			return (byte) -1;
		}

		if (result.length < 3) {
			TYLog.d(TAG, "getTamperStatus:length error");
			return (byte) -1;
		}
		// Takes the byte just before the status word without checking the status: a reply of 01 90
		// 00 gives 0x01.
		return result[result.length - 3];
	}

	public String getUnionDefinedTerminalSN(){

		CommandApdu commandApdu = new CommandApdu(PrivateCmd.GetKSN.getCls(),
				PrivateCmd.GetKSN.getIns(), (byte) 0x01, (byte) 0x09, 0);


            byte[] bufferResponse = cmdResponse(commandApdu);
         
			ResponseApdu responseApdu = new ResponseApdu(bufferResponse);
            if (responseApdu.isSuccess()) {
				// Reads tag 0x09 from the response data as text. A failed command or an empty tag
				// returns an empty string.
				byte[] sn = TlvUtils
						.builderTlvMap(GPMethods.bytesToHexString(responseApdu.getData()))
						.get(0x09);
				if (sn != null && sn.length > 0) {
					return new String(sn);
				}
            }


        return "";
	}

	/**
	 * 关闭IC卡
	 * 
	 * @param slot
	 * @return boolean
	 */
	public boolean icClose(byte slot) {
		TYLog.i(TAG, "call icClose ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdIcClose.getCls(),
				PrivateCmd.CmdIcClose.getIns(),
				(byte) 0x00, slot, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 打开IC卡
	 * 
	 * @param slot
	 * @return boolean
	 */
	public boolean icOpen(byte slot) {
		TYLog.i(TAG, "call icOpen ");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdIcOpen.getCls(),
				PrivateCmd.CmdIcOpen.getIns(),
				(byte) 0x00, slot, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * IC卡下电
	 * 
	 * @param slot
	 * @return CommandResponseData
	 */
	public CommandResponseData icPowerOff(byte slot) {
		TYLog.i(TAG, "call icPowerOff ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdIcPowerOff.getCls(),
				PrivateCmd.CmdIcPowerOff.getIns(),
				(byte) 0x00, slot, 0);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * IC卡上电
	 * 
	 * @param slot
	 * @return CommandResponseData
	 */

	public CommandResponseData icPowerOn(byte slot) {
		TYLog.i(TAG, "call icPowerOn ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdIcPowerOn.getCls(),
				PrivateCmd.CmdIcPowerOn.getIns(),
				(byte) 0x00, slot, 0);
		return getCommandResponseData(cmdResponse(commandApdu));
	}
	
	/**
	 * The voltage value is sent as P2, and the bytes form the body.
	 */
	public boolean icSet(byte voltage,byte[] bytes) {
		TYLog.i(TAG, "call icSet ");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdIcSet.getCls(),
				PrivateCmd.CmdIcSet.getIns(), (byte) 0x00,
				voltage, bytes);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 传输数据
	 * 
	 * @param data
	 * @return byte[]
	 */
	public byte[] icTransmit(byte[] data) {

		TYLog.i(TAG, "call icTransmit ");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdIcTransmit.getCls(),
				PrivateCmd.CmdIcTransmit.getIns(), (byte) 0x00, (byte) 0x00,
				data);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public CommandResponseData increaseValue(byte blockNum, byte sector, byte[] bytes) {

		TYLog.i(TAG, "call increaseValue");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdIncreaseValue.getCls(),
				PrivateCmd.CmdIncreaseValue.getIns(), blockNum, sector, bytes);
		return getCommandResponseData(cmdResponse(commandApdu));

	}

	/**
	 * 初始化IC卡读卡器通道
	 * 
	 * @return boolean
	 */
	public boolean initIcReader() {
		TYLog.i(TAG, "call initIcReader ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdInitIcReader.getCls(),
				PrivateCmd.CmdInitIcReader.getIns(), (byte) 0x00, (byte) 0x00, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 初始化密码键盘
	 * 
	 * @param timeout
	 * @return boolean
	 */
	public boolean initPinPad(byte timeout) {
		TYLog.i(TAG, " call initPinPad ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdInitPinPad.getCls(),
				PrivateCmd.CmdInitPinPad.getIns(), (byte) 0x00, timeout, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	public boolean injectPublicKeyCertificate(int slotIndex, int indexType,
			byte[] indexArray) {
		// P1 is taken from indexType and P2 from slotIndex, the opposite order to
		// injectRootCertificate.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMInjectPublicKeyCertificate.getCls(),
				PrivateCmd.CmdHSMInjectPublicKeyCertificate.getIns(),
				(byte) indexType, (byte) slotIndex,
				indexArray);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	public boolean injectRootCertificate(int slotIndex, int indexType,
			byte[] indexArray) {
		// P1 is taken from slotIndex and P2 from indexType.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMInjectRootCertificate.getCls(),
				PrivateCmd.CmdHSMInjectRootCertificate.getIns(),
				(byte) slotIndex, (byte) indexType,
				indexArray);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 判断射频卡是否存在
	 * 
	 * @param slot
	 * 
	 * @return CommandResponseData
	 */
	public CommandResponseData isCardExists(byte slot) {
		TYLog.i(TAG, "call isCardExists ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdIsCardExists.getCls(),
				PrivateCmd.CmdIsCardExists.getIns(), (byte) 0x00, slot, 0);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	public byte[] isTampered() {

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMIsTampered.getCls(),
				PrivateCmd.CmdHSMIsTampered.getIns(), (byte) 0x00, (byte) 0x00, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	/**
	 * 关闭磁条卡
	 * 
	 * @return boolean
	 */
	public boolean mscClose() {

		TYLog.i(TAG, "call mscClose ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdMscClose.getCls(), PrivateCmd.CmdMscClose.getIns(),
				(byte) 0x00, (byte) 0x00, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 读取磁条卡数据
	 * 
	 * @param track
	 * @return byte[]
	 */
	public byte[] mscGetTrackData(byte track) {

		TYLog.i(TAG, "call mscGetTrackData ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdMscGetTrackData.getCls(),
				PrivateCmd.CmdMscGetTrackData.getIns(), (byte) 0x00, track, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	/**
	 * 获取磁条卡数据长度
	 * 
	 * @param track
	 * @return byte[] length of track data
	 */
	public byte[] mscGetTrackDataLenth(byte track) {

		TYLog.i(TAG, "call mscGetTrackDataLenth ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdMscGetTrackDataLenth.getCls(),
				PrivateCmd.CmdMscGetTrackDataLenth.getIns(), (byte) 0x00, track, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	/**
	 * 获取磁道错误码
	 * 
	 * @param track
	 * @return byte[]
	 */
	public byte[] mscGetTrackError(byte track) {
		TYLog.i(TAG, "call mscGetTrackError ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdMscGetTrackError.getCls(),
				PrivateCmd.CmdMscGetTrackError.getIns(), (byte) 0x00, track, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	/**
	 * 打开磁条卡
	 */
	public boolean mscOpen() {

		TYLog.i(TAG, "call mscOpen ");

		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdMscOpen.getCls(),
				PrivateCmd.CmdMscOpen.getIns(), (byte) 0x00, (byte) 0x00, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * Type A接口初始化和应答请求
	 * 
	 * @return CommandResponseData
	 */
	public CommandResponseData nfcActive() {

		TYLog.i(TAG, "call nfcHalt ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdNfcActive.getCls(),
				PrivateCmd.CmdNfcActive.getIns(), (byte) 0x00, (byte) 0x00);

		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * NFC 激活
	 * 
	 * @param flag
	 * 
	 * @return byte[]
	 */
	public byte[] nfcAttach(byte flag) {

		TYLog.i(TAG, " call nfcAttach ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdNfcAttach.getCls(),
				PrivateCmd.CmdNfcAttach.getIns(), (byte) 0x00, flag, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	/**
	 * 关闭NFC
	 * 
	 * @param p2
	 * 
	 * @return boolean
	 */
	public boolean nfcClose(byte p2) {

		TYLog.i(TAG, "call nfcClose ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdNfcClose.getCls(),
				PrivateCmd.CmdNfcClose.getIns(), (byte) 0x00, p2, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * Deactivates the specified RF field in antenna.
	 * 
	 * @param p2
	 * 
	 * @return true if succeeds, false fails
	 */
	public boolean nfcDeAttach(byte p2) {

		TYLog.i(TAG, " call nfcDeAttach ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdNfcDeAttach.getCls(),
				PrivateCmd.CmdNfcDeAttach.getIns(), (byte) 0x00, p2, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 休眠Type A
	 * 
	 * @return CommandResponseData
	 */
	public CommandResponseData nfcHalt() {

		TYLog.i(TAG, "call nfcHalt ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdNfcHalt.getCls(),
				PrivateCmd.CmdNfcHalt.getIns(), (byte) 0x00, (byte) 0x00);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * Activates the specified RF field in antenna.
	 * 
	 * @param p2
	 * 
	 * @return true if succeeds, false fails
	 * 
	 */
	public boolean nfcOpen(byte p2) {

		TYLog.i(TAG, "call nfcOpen ");

		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdNfcOpen.getCls(),
				PrivateCmd.CmdNfcOpen.getIns(), (byte) 0x00, p2, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * NFC卡片寻循环探测
	 * 
	 * @param p2
	 * @param mode
	 * @param afi
	 * @param timeout
	 * 
	 * @return true if succeeds, false fails
	 */
	public boolean nfcSearch(byte p2, byte mode, byte afi, int timeout) {

		TYLog.i(TAG, "call nfcSearch ");

		// The body is four bytes: mode, afi, then the first two bytes of the encoded timeout.
		// timeout2HexByte must therefore produce at least two bytes.
		byte[] mTimeout = timeout2HexByte(timeout);
		byte[] data = { mode, afi, mTimeout[0], mTimeout[1] };

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdNfcSearch.getCls(),
				PrivateCmd.CmdNfcSearch.getIns(), (byte) 0x00, p2, data);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 发送指令
	 * 
	 * @param p2
	 * @param cmd
	 * 
	 * @return boolean
	 */

	public boolean nfcSendCmd(byte p2, byte[] cmd) {

		TYLog.i(TAG, "call nfcSendCmd ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdNfcSendCmd.getCls(),
				PrivateCmd.CmdNfcSendCmd.getIns(), (byte) 0x00, p2, cmd);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 停止卡的寻循环过程
	 * 
	 * @param p2
	 * 
	 * @return true if succeeds, false fails
	 * 
	 */
	public boolean nfcStopSearch(byte p2) {
		TYLog.i(TAG, " call nfcStopSearch ");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdNfcStopSearch.getCls(),
				PrivateCmd.CmdNfcStopSearch.getIns(),
				(byte) 0x00, p2, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	public CommandResponseData openIC() {
		// The open commands mirror the close commands with P1 0x00, using the same P2 channel
		// bits.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) 0x02, 0);

		return openCloseCardPipeResult(cmdResponse(commandApdu));
	}

	public CommandResponseData openMsc() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) 0x01, 0);

		return openCloseCardPipeResult(cmdResponse(commandApdu));
	}

	public CommandResponseData openNFC() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) 0x04, 0);

		return openCloseCardPipeResult(cmdResponse(commandApdu));
	}

	public CommandResponseData openPSAMCard(int cardNo) {

		// The same cardNo mapping as closePSAMCard applies: 1, 2 and 3 give 0x08, 0x10 and 0x20,
		// and anything else gives 0x00.
		byte p2 = (byte) 0x00;
		if (cardNo == 3) {
			p2 = (byte) 0x20;
		} else if (cardNo == 2) {
			p2 = (byte) 0x10;
		} else if (cardNo == 1) {
			p2 = (byte) 0x08;
		}
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, p2, 0);

		return openCloseCardPipeResult(cmdResponse(commandApdu));
	}

	public byte[] pinPadCalcPinBlock(byte p1, byte p2, byte[] bytes) {
		TYLog.i(TAG, "call PinPadCalcPinBlock");
		byte[] result = null;
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdPinPadCalcPinBlock.getCls(),
				PrivateCmd.CmdPinPadCalcPinBlock.getIns(), p1, p2, bytes);
		result = cmdResponse(commandApdu);
		return getValidDataFromResponse(result);
	}
	
	public byte[] pinPadCalcPinBlock(byte[] bytes) {
		TYLog.i(TAG, "call PinPadCalcPinBlock");
		byte[] result = null;
		// The one-argument overload sends P1 and P2 as zero; the three-argument version passes
		// them through.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdPinPadCalcPinBlock.getCls(),
				PrivateCmd.CmdPinPadCalcPinBlock.getIns(), (byte) 0x00,
				(byte) 0x00, bytes);
		result = cmdResponse(commandApdu);
		return getValidDataFromResponse(result);
	}

	/**
	 * 关闭密码键盘
	 * 
	 * @return boolean
	 */
	public boolean pinPadClose() {
		TYLog.i(TAG, " call pinPadClose ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdPinPadClose.getCls(),
				PrivateCmd.CmdPinPadClose.getIns(), (byte) 0x00, (byte) 0x00, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 打开密码键盘
	 * 
	 * @return boolean
	 */

	public boolean pinPadOpen() {

		TYLog.i(TAG, "call pinPadOpen ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdPinPadOpen.getCls(),
				PrivateCmd.CmdPinPadOpen.getIns(), (byte) 0x00, (byte) 0x00, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	public boolean pinPadSelectKey(byte p1, byte p2, byte[] bytes) {
		TYLog.i(TAG, "call pinPadSelectKey ");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdPinPadSelectKey.getCls(),
				PrivateCmd.CmdPinPadSelectKey.getIns(), p1, p2, bytes);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 下载主密钥
	 * 
	 * @param p2
	 * @param bytes
	 * @return boolean
	 */
	public boolean pinPadUpdateMasterKey(byte p2, byte[] bytes) {
		TYLog.i(TAG, " call pinPadUpdateMasterKey ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdPinPadUpdateMasterKey.getCls(),
				PrivateCmd.CmdPinPadUpdateMasterKey.getIns(), (byte) 0x00, p2,
				bytes);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 下载用户密钥
	 * 
	 * @param p1
	 * @param p2
	 * @param bytes
	 * @return boolean
	 */
	public boolean pinPadUpdateUserKey(byte p1, byte p2, byte[] bytes) {
		TYLog.i(TAG, "call PinPadUpdateUserKey ");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdPinPadUpdateUserKey.getCls(),
				PrivateCmd.CmdPinPadUpdateUserKey.getIns(), p1, p2, bytes);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 显示文本
	 * 
	 * @param p1
	 * @param p2
	 * @param bytes
	 * @return boolean
	 */
	public boolean ppDispText(byte p1,byte p2, byte[] bytes) {
		TYLog.i(TAG, "call ppDispText ");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdppDispText.getCls(),
				PrivateCmd.CmdppDispText.getIns(), p1, p2, bytes);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	public byte[] queryCertificates(int slotIndex) {
		// The slot index is sent as P1 through the four-argument constructor, with no body.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdHSMQueryCertificates.getCls(),
				PrivateCmd.CmdHSMQueryCertificates.getIns(), (byte) slotIndex,
				(byte) 0x00);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}
	
	public byte[] queryMaxNumber(){
		TYLog.i(TAG, "call queryMaxNumber ");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdQueryMaxNumber.getCls(),
				PrivateCmd.CmdQueryMaxNumber.getIns(), (byte) 0x00, (byte) 0x00, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public CommandResponseData querySubApplication() {
		CommandResponseData commandResponseData = new CommandResponseData();
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.ChoiceSubApplication.getCls(),
				PrivateCmd.ChoiceSubApplication.getIns(), (byte) 0x00, (byte) 0x01, 0);

		byte[] buf = cmdResponse(commandApdu);

		int statusCode = getCmdResponseStatusCode(buf);
		commandResponseData.setStatusCode(statusCode);
		if (statusCode == 0x9000) {
			// On success the data is the hex of the whole reply, status word included.
			commandResponseData.setData(GPMethods.bytesToHexString(buf));
		}

		return commandResponseData;
	}

	/**
	 * 读取块
	 * 
	 * @param blockNum
	 * @param pwdKeyPositoin
	 * @return CommandResponseData
	 */
	public CommandResponseData readBlock(byte blockNum, byte pwdKeyPositoin) {

		TYLog.i(TAG, " call readBlock ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdReadBlock.getCls(),
				PrivateCmd.CmdReadBlock.getIns(), blockNum, pwdKeyPositoin, 0);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * 设置 是否寻循环
	 * 
	 * @param result
	 * @param outTime
	 * 
	 * @return boolean
	 */
	public boolean readCard(byte result, int outTime) {
		TYLog.i(TAG, "call readCard ");

		// The timeout is encoded by timeout2HexByte and sent as the body, with the result flag in
		// P2.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdSearchCard.getCls(),
				PrivateCmd.CmdSearchCard.getIns(),
				(byte) 0x00, result, timeout2HexByte(outTime));

		TYLog.i(TAG, "final cmd send to K81:" + GPMethods.bytesToHexString(commandApdu.toByteArray()));
		byte[] response = cmdResponse(commandApdu);
		TYLog.i(TAG, "K81 response data："
						+ GPMethods.bytesToHexString(response));
		
		if (response == null) {
			TYLog.e(TAG,
					"cmd receive is null");
			return false;
		}else {
			ResponseApdu responseApdu = new ResponseApdu(response);
			// Success depends only on the ResponseApdu status. The returned data is logged and
			// then discarded.
			if (responseApdu.isSuccess()) {
				TYLog.i(TAG, "ResponseApdu getData："+GPMethods.bytesToHexString(responseApdu.getData()));
				return true;
			}else {
				return false;
			}
		}
	}

	public CommandResponseData readCustomData(int slotIndex) {
		CommandResponseData crd = new CommandResponseData();

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdCustomCacheStorage.getCls(),
				PrivateCmd.CommonSubCmdCustomCacheStorage.getIns(), (byte) slotIndex,
				(byte) 0x00, 0);
		// Like getBatchAndFlowNum, the command is sent once to read the status and again to fetch
		// the data.
		int statusCode = getCmdResponseStatusCode(cmdResponse(commandApdu));
		crd.setStatusCode(statusCode);

		if (statusCode == 0x9000) {
			byte[] result = getValidDataFromResponse(cmdResponse(commandApdu));
			if (result != null && result.length > 2) {
				// The last two bytes of the second reply are removed and the rest is decoded with
				// the platform default charset. A reply of 2 bytes or fewer leaves the data unset.
				crd.setData(new String(result, 0, result.length - 2));
			}
		}
		return crd;
	}

	/**
	 * 读取Mifare超轻量级卡片
	 * 
	 * @param data
	 * @return CommandResponseData
	 */
	public CommandResponseData readMifareUltralightCard(byte data) {
		TYLog.i(TAG, " call readMifareUltralightCard");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdUltralightRead.getCls(),
				PrivateCmd.CmdUltralightRead.getIns(),
				(byte) 0x00, data, 0);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * 读序列号
	 * 
	 * @return byte[]
	 */

	public byte[] readSn() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.ReadWriteSn.getCls(),
				PrivateCmd.ReadWriteSn.getIns(), (byte) 0x00, (byte) 0x00, 0);
		return getValidDataFromResponse(cmdResponse(commandApdu));
	}

	public CommandResponseData readValue(byte block, byte sector) {
		TYLog.i(TAG, " call readValue");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdReadValue.getCls(),
				PrivateCmd.CmdReadValue.getIns(), block, sector, 0);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	public boolean releaseK21ScreenControl() {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdReleaseK21ScreenControl.getCls(),
				PrivateCmd.CmdReleaseK21ScreenControl.getIns(), (byte) 0x00,
				(byte) 0x00, 0);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 选择密钥组
	 * 
	 * @param keyGroupNo
	 * @return CommandResponseData
	 */
	public CommandResponseData selectKeyGroup(int keyGroupNo) {
		TYLog.i(TAG, " call selectKeyGroup");
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdPinPadSelectKeyGroup.getCls(),
				PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), (byte) 0x00,
				(byte) 0x00, new byte[] { (byte) keyGroupNo });
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	public CommandResponseData setEnAlgorithm(int algorithm) {
		// Uses the same command as selectKeyGroup with P1 0x01, and the algorithm cast to one byte
		// as the body.
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdPinPadSelectKeyGroup.getCls(),
				PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), (byte)0x01, (byte)0x00, new byte[]{(byte) algorithm});
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * 设置PIN block格式
	 * 
	 * @param pinBlockFormat
	 * 
	 * @return 0
	 */
	public int setPinBlockFormat(int pinBlockFormat) {
		// Only stores the value in the shared static field; nothing is sent and the method always
		// returns 0.
		pinFormat = pinBlockFormat;
		return 0;
	}

	/**
	 * 非接卡操作随机数
	 * 
	 * @param numberWithRandom
	 * @return boolean
	 */
	public boolean setRandomNum(byte[] numberWithRandom) {

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.SetRandomNum.getCls(),
				PrivateCmd.SetRandomNum.getIns(),
				(byte) 0x00, (byte) 0x00, numberWithRandom);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	/**
	 * 设置支持密码键盘长度
	 * 
	 * @param keyGroupNo
	 * @param pinLength
	 * @return boolean
	 */
	public boolean setSupportPinLen(byte keyGroupNo, byte pinLength) {
		TYLog.i(TAG, "call setSupportPinLen ");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdSetSupportPinLen.getCls(),
				PrivateCmd.CmdSetSupportPinLen.getIns(), keyGroupNo, pinLength, 0);

		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	public CommandResponseData startSubApplication(String subApplyId) {
		CommandResponseData crd = new CommandResponseData();
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.ChoiceSubApplication.getCls(),
				PrivateCmd.ChoiceSubApplication.getIns(),
				(byte) 0x00, (byte) 0x00, GPMethods.str2bytes(subApplyId));
		int statusCode = getCmdResponseStatusCode(cmdResponse(commandApdu));
		crd.setStatusCode(statusCode);
		boolean result = false;

		if (statusCode == 0x9000) {
			result = true;
			// The new ID is recorded only after a 0x9000 reply, so a failed switch leaves the
			// previous ID in place.
			CURRENT_SUBAPP_ID = subApplyId;
		}
		crd.setData(result);

		return crd;
	}

	/**
	 * 把当前屏幕控制权交给K21
	 * 
	 * @param sno
	 * @return boolean
	 */
	public boolean switchScreenControlToK21(byte[] sno) {
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdSwitchScreenControlToK21.getCls(),
				PrivateCmd.CmdSwitchScreenControlToK21.getIns(),
				(byte) 0x00, (byte) 0x00, sno);
		return isCmdExcuteSuccess(cmdResponse(commandApdu));
	}

	public byte[] timeout2HexByte(int seconds) {
        // Turns the seconds into a 4-digit hex string and decodes it to bytes. readCard sends the
        // result as the body, and nfcSearch reads its first two bytes.
        return GPMethods.str2bytes(GPMethods.Int2HexStr(seconds, 4));
    }

	/**
	 * 发送数据字节缓冲区。
	 * 
	 * @param buf
	 * @return byte[]
	 */
	public byte[] transceive(byte[] buf) {
		TYLog.i(TAG, "--->>> call transceive");
		// This is the single point where bytes leave the class. Every path, including the
		// hand-built frames, ends here.
		return mPosServiceSupport.transceive(buf);
	}

	/**
	 * transmit APDU.
	 * 
	 * @param data
	 * @return ResponseData
	 */
	public CommandResponseData transmit(byte[] data) {
		TYLog.i(TAG, "--->>> call transmit");
		// Sends caller bytes exactly as given, with no CommandApdu wrapping.
		return getCommandResponseData(transceive(data));
	}

	/**
	 * transmit APDU to ICCard.
	 * 
	 * @param data
	 * @return ResponseData
	 */
	public CommandResponseData transmitIC(byte[] data) {
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.EMVIcCardPassThrough.getCls(),
				PrivateCmd.EMVIcCardPassThrough.getIns(), (byte) 0x00, (byte) 0x00, data);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * transmit APDU to PSAM Card.
	 * 
	 * @param cardNo
	 * @param data
	 * @return ResponseData
	 */
	public CommandResponseData transmitPSAM(int cardNo, byte[] data) {
		// cardNo 3 maps to P2 2, cardNo 2 to P2 1, and every other value, including 1, to P2 0.
		int pIndex = 0;
		if (cardNo == 3) {
			pIndex = 2;
		} else {
			if (cardNo == 2) {
				pIndex = 1;
			}
		}

		CommandApdu commandApdu = new CommandApdu(PrivateCmd.PSAMPassThrough.getCls(),
				PrivateCmd.PSAMPassThrough.getIns(), (byte) 0x00, (byte) pIndex, data);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * transmit RF
	 * 
	 * @param data
	 * @return ResponseData
	 */
	public CommandResponseData transmitRF(byte[] data) {
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.EMVNfcPassThrough.getCls(),
				PrivateCmd.EMVNfcPassThrough.getIns(), (byte) 0x00, (byte) 0x00, data);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	public CommandResponseData updateBatchAndFlowNo(String batchNo, String flowNo) {
		CommandResponseData commandResponseData = new CommandResponseData();

		// Uses the same command as getBatchAndFlowNum with P1 0x01. Batch and flow text are joined
		// before decoding, and only the status code is returned.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdBatchAndFlowNum.getCls(),
				PrivateCmd.CommonSubCmdBatchAndFlowNum.getIns(), (byte) 0x01, (byte) 0xFF,
				GPMethods.str2bytes(batchNo + flowNo));

		int statusCode = getCmdResponseStatusCode(cmdResponse(commandApdu));
		commandResponseData.setStatusCode(statusCode);

		return commandResponseData;
	}

	public CommandResponseData updateMAK(String mainKey) {
		CommandResponseData crd = new CommandResponseData();
		boolean result = true;

		// Accepted trimmed lengths are 22, 24, 38, 40, 54 or 56 hex characters, that is 11, 12,
		// 19, 20, 27 or 28 bytes. Unlike updatePIK and updateTDK, rejected input here sets only
		// the false data flag and no status code.
		if (mainKey == null || mainKey.trim().length() == 0) {
			result = false;
			TYLog.i(TAG, "mak will not be updated.");
		} else if(mainKey.trim().length()!=24&&mainKey.trim().length()!=40&&mainKey.trim().length()!=56&&mainKey.trim().length()!=22&&mainKey.trim().length()!=38&&mainKey.trim().length()!=54) {
			result = false;
			TYLog.i(TAG, "Failed updating mak:length error.");
            
		} else {
			TYLog.i(TAG, "prepare to update MAK");
			// An odd byte count is padded with FF. For example, 38 characters (19 bytes) become 40
			// characters (20 bytes), and P2 is then 0x00 with Lc 20.
			if ((mainKey.trim().length() / 2) % 2 != 0) {
				mainKey += "FF";
			}
			int length = mainKey.trim().length() / 2;
			byte[] cmd = new byte[5 + length];
			byte[] cmdHead = { PrivateCmd.CommonSubCmdUpdateWorkingKey.getCls(),
					PrivateCmd.CommonSubCmdUpdateWorkingKey.getIns(), (byte) 0x04, (byte) 0x00,
					0x00 };
			// P2 is chosen from the padded length: 11 or 12 bytes give 0x01, 19 or 20 give 0x00,
			// and 27 or 28 give 0x02. P1 0x04 marks this as the MAK update; updatePIK uses 0x03
			// and updateTDK 0x02.
			if (length == 11 || length == 12) {
				cmdHead[3] = 0x01;
			}
			if (length == 19 || length == 20) {
				cmdHead[3] = 0x00;
			}
			if (length == 27 || length == 28) {
				cmdHead[3] = 0x02;
			}
			cmdHead[4] = (byte) length;

			System.arraycopy(cmdHead, 0, cmd, 0, 5);

			System.arraycopy(GPMethods.str2bytes(mainKey), 0, cmd, 5, length);

			// The frame is built by hand and sent directly. The data flag becomes false on any
			// status other than 0x9000.
			int statusCode = getCmdResponseStatusCode(transceive(cmd));
			crd.setStatusCode(statusCode);

			if (statusCode != 0x9000) {
				result = false;
			}
		}
		crd.setData(result);

		return crd;
	}

	/**
	 * 更新主密钥
	 * 
	 * @param masterKey (32 hex)
	 * @param checkMode 校验值，为空时由主密钥计算
	 * @return CommandResponseData
	 */
	public CommandResponseData updateMainKey(String masterKey,String checkMode) {

		String realMasterKey = masterKey;

		// Without a check value, the body is the master key encrypted under a fixed all-F key,
		// followed by the first 8 hex characters of a zero block encrypted under the master key.
		// With a check value, the body is the key text followed by that value.
		if(checkMode==null){
			realMasterKey = GPMethods.desecb("ffffffffffffffffffffffffffffffff",
					masterKey, 0x00) + GPMethods.desecb(masterKey,
					"00000000000000000000000000000000", 0x00).substring(0, 8);
		}else{
			realMasterKey = masterKey + checkMode;
		}

		CommandResponseData responseData = new CommandResponseData();
		// The INS byte comes from the device configuration read by getCommonSubAppConfigParam;
		// only the status code is returned.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdUpdateMasterKey.getCls(),
				CommonSubAppConfigParams.getMasterKeyUpdateIns(), (byte) 0x00,
				(byte) 0x00, GPMethods.str2bytes(realMasterKey));
		byte[] result = cmdResponse(commandApdu);

		responseData.setStatusCode(getCmdResponseStatusCode(result));

		return responseData;
	}

	public CommandResponseData updateMerchantAndTerminalNo(String merchantID,String terminalID){

		StringBuilder builder = new StringBuilder();

		// Each ID is turned into hex text and appended, and a null ID is left out. With both null,
		// the command is sent with an empty body.
		if(merchantID!=null){
			builder.append(GPMethods.str2HexStr(merchantID));
		}

		if(terminalID!=null){
			builder.append(GPMethods.str2HexStr(terminalID));
		}

		byte[] cmdBody = GPMethods.str2bytes(builder.toString());

		CommandResponseData responseData = new CommandResponseData();
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdDownloadMerAndTerNum.getCls(),
				PrivateCmd.CommonSubCmdDownloadMerAndTerNum.getIns(), (byte) 0x00,
				(byte) 0x00, cmdBody);
		byte[] result = cmdResponse(commandApdu);
		responseData.setStatusCode(getCmdResponseStatusCode(result));

		return responseData;
	}

	public CommandResponseData updatePIK(String PINKey) {
		CommandResponseData crd = new CommandResponseData();
		boolean result = true;

		// Applies the same length rules, FF padding and P2 choice as updateMAK. Here, rejected
		// input also sets INVALID_ARGUMENT as the status code.
		if (PINKey == null || PINKey.trim().length() == 0) {
			result = false;
			TYLog.i(TAG, "pik will not be updated.");
			crd.setStatusCode(INVALID_ARGUMENT);
		}else if(PINKey.trim().length()!=24&&PINKey.trim().length()!=40&&PINKey.trim().length()!=56&&PINKey.trim().length()!=22&&PINKey.trim().length()!=38&&PINKey.trim().length()!=54) {
			result = false;
			TYLog.i(TAG, "Failed updating pik:length error.");
			crd.setStatusCode(INVALID_ARGUMENT);
		} else {
			TYLog.i(TAG, "prepare to update PIK");
			if ((PINKey.trim().length() / 2) % 2 != 0) {
				PINKey += "FF";
			}

			int length = PINKey.trim().length() / 2;
			byte[] cmd = new byte[5 + length];
			// P1 0x03 selects the PIN key, and the rest of the frame matches updateMAK.
			byte[] cmdHead = { PrivateCmd.CommonSubCmdUpdateWorkingKey.getCls(),
					PrivateCmd.CommonSubCmdUpdateWorkingKey.getIns(), (byte) 0x03, (byte) 0x00,
					0x00 };

			if (length == 11 || length == 12) {
				cmdHead[3] = 0x01;
			}
			if (length == 19 || length == 20) {
				cmdHead[3] = 0x00;
			}
			if (length == 27 || length == 28) {
				cmdHead[3] = 0x02;
			}
			cmdHead[4] = (byte) length;

			System.arraycopy(cmdHead, 0, cmd, 0, 5);

			System.arraycopy(GPMethods.str2bytes(PINKey), 0, cmd, 5, length);

			int statusCode = getCmdResponseStatusCode(transceive(cmd));
			crd.setStatusCode(statusCode);

			if (statusCode != 0x9000) {
				result = false;
			}

		}
		crd.setData(result);

		return crd;

	}

	public CommandResponseData updateTDK(String TDKey) {
		CommandResponseData crd = new CommandResponseData();
		boolean result = true;

		if (TDKey == null || TDKey.trim().length() == 0) {
			result = false;
			TYLog.i(TAG, "tdk will not be updated.");
			crd.setStatusCode(INVALID_ARGUMENT);
		} else if(TDKey.trim().length()!=24&&TDKey.trim().length()!=40&&TDKey.trim().length()!=56&&TDKey.trim().length()!=22&&TDKey.trim().length()!=38&&TDKey.trim().length()!=54) {
			result = false;
			TYLog.i(TAG, "Failed updating tdk:length error.");
			crd.setStatusCode(INVALID_ARGUMENT);
		} else {
			TYLog.i(TAG, "prepare to update TDK");
			if ((TDKey.trim().length() / 2) % 2 != 0) {
				TDKey += "FF";
			}

			int length = TDKey.trim().length() / 2;
			byte[] cmd = new byte[5 + length];
			// P1 0x02 selects this key type, and the frame is otherwise built exactly as in
			// updatePIK.
			byte[] cmdHead = { PrivateCmd.CommonSubCmdUpdateWorkingKey.getCls(),
					PrivateCmd.CommonSubCmdUpdateWorkingKey.getIns(), (byte) 0x02, (byte) 0x00,
					0x00 };

			if (length == 11 || length == 12) {
				cmdHead[3] = 0x01;
			}
			if (length == 19 || length == 20) {
				cmdHead[3] = 0x00;
			}
			if (length == 27 || length == 28) {
				cmdHead[3] = 0x02;
			}
			cmdHead[4] = (byte) length;

			System.arraycopy(cmdHead, 0, cmd, 0, 5);

			System.arraycopy(GPMethods.str2bytes(TDKey), 0, cmd, 5, length);

			int statusCode = getCmdResponseStatusCode(transceive(cmd));
			crd.setStatusCode(statusCode);
			if (statusCode != 0x9000) {
				result = false;
			}
		}

		crd.setData(result);

		return crd;
	}

	/**
	 * 更新交易密钥
	 * */
	public CommandResponseData updateTransKey(String transKey) {
		TYLog.i(TAG, " call updateTransKey");
		// The transport-key text is decoded to bytes and sent as the body, with P1 and P2 both
		// zero.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdUpdateTransKey.getCls(),
				PrivateCmd.CommonSubCmdUpdateTransKey.getIns(), (byte)0x00,
				(byte)0x00, GPMethods.str2bytes(transKey));

		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * 验证key
	 * 
	 * @param keyMode
	 * @param slot
	 * @param address
	 * @return CommandResponseData
	 */
	public CommandResponseData verifyKey(byte keyMode, byte slot, byte[] address) {
		TYLog.i(TAG, "call verifyKey");

		// The key mode goes in P1, the slot in P2, and the address bytes form the body.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdVerifyKey.getCls(),
				PrivateCmd.CmdVerifyKey.getIns(), keyMode, slot, address);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	/**
	 * 写块
	 * 
	 * @param blockNum
	 * @param sector
	 * @param data
	 * @return CommandResponseData
	 */
	public CommandResponseData writeBlock(byte blockNum, byte sector, byte[] data) {
		TYLog.i(TAG, "call writeBlock");

		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdWriteBlock.getCls(),
				PrivateCmd.CmdWriteBlock.getIns(), blockNum, sector, data);
		return getCommandResponseData(cmdResponse(commandApdu));
	}
	
	public CommandResponseData writeCustomData(int slotIndex,String data) {
		CommandResponseData crd = new CommandResponseData();

		// The text is encoded with the platform default charset and written with P2 0x01.
		// readCustomData uses P2 0x00 and decodes with the same default charset.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CommonSubCmdCustomCacheStorage.getCls(),
				PrivateCmd.CommonSubCmdCustomCacheStorage.getIns(), (byte) slotIndex,
				(byte) 0x01, data.getBytes());
		int statusCode = getCmdResponseStatusCode(cmdResponse(commandApdu));
		crd.setStatusCode(statusCode);

		return crd;
	}

	/**
	 * 写Mifare超轻量级卡片
	 * 
	 * @param block
	 * @param data
	 * @return CommandResponseData
	 */
	public CommandResponseData writeMifareUltralightCard(byte block, byte[] data) {
		TYLog.i(TAG, "call writeMifareUltralightCard");
		// The block number goes in P2 with P1 0, and the data bytes form the body.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdUltralightWrite.getCls(),
				PrivateCmd.CmdUltralightWrite.getIns(),
				(byte) 0x00, block, data);
		return getCommandResponseData(cmdResponse(commandApdu));
	}

	public CommandResponseData writeValue(byte blockNum, byte sector, byte[] data) {
		TYLog.i(TAG, "call writeValue");
		// The block number goes in P1, the sector in P2, and the value bytes in the body, matching
		// increaseValue and decreaseValue.
		CommandApdu commandApdu = new CommandApdu(
				PrivateCmd.CmdWriteValue.getCls(),
				PrivateCmd.CmdWriteValue.getIns(),
				blockNum, sector, data);
		return getCommandResponseData(cmdResponse(commandApdu));
	}
}
