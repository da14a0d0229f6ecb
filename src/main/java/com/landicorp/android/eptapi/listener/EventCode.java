/*
 * Defines the integer IDs of device events, such as the one a RemoteListener returns from
 * getEventId, and turns an ID into a readable name for logs and exceptions. Most IDs are a
 * per-device base plus a small index. The bases run from 256 for the magnetic card to 2560 for
 * Felica in steps of 256. The dock events use the 0xB20 and 0xB00 bases plus two fixed values,
 * 4096 and 4097. getDescription returns the constant's name for the IDs in its switch and a
 * hexadecimal string for anything else.
 */
package com.landicorp.android.eptapi.listener;

public class EventCode {

	// 磁条卡
	private static final int EVENT_MAG_CARD_OFF = 256;
	/**
	 * 磁卡开启成功响应事件ID，其值257
	 */
	public static final int EVENT_MAG_CARD_ON_SEARCH = EVENT_MAG_CARD_OFF + 1;
	/**
	 * 磁卡授权开启成功响应事件ID，其值258
	 */
	public static final int EVENT_MAG_AUTH_ON_SEARCH = EVENT_MAG_CARD_OFF + 2;

	// 接触式智能卡
	private static final int EVENT_INSERT_CARD_OFF = 1024;
	/**
	 * 接触式智能卡开启成功响应事件ID，其值1025
	 */
	public static final int EVENT_INSERT_CARD_ON_SEARCH = EVENT_INSERT_CARD_OFF + 1;
	/**
	 * 接触式智能卡交互成功响应事件ID，用于与接触式智能卡交互数据成功时，其值1026
	 */
	public static final int EVENT_INSERT_CARD_CPU_ON_EXCHANGE = EVENT_INSERT_CARD_OFF + 2;
	/**
	 * 接触式智能卡上电成功响应事件ID，用于接触式智能卡上电成功时，其值1027
	 */
	public static final int EVENT_INSERT_CARD_ON_POWERUP = EVENT_INSERT_CARD_OFF + 3;

	// RFCARD非接触式智能卡
	private static final int EVENT_RFCARD_OFF = 768;
	/**
	 * 非接触式智能卡开启成功响应事件ID，其值769
	 */
	public static final int EVENT_RFCARD_ON_SEARCH = EVENT_RFCARD_OFF + 1;
	/**
	 * 激活非接触式CPU卡成功响应事件ID，其值770
	 */
	public static final int EVENT_RFCARD_ON_ACTIVE = EVENT_RFCARD_OFF + 2;
	/**
	 * 非接触式智能卡交互成功响应事件ID，其值771
	 */
	public static final int EVENT_RFCARD_CPU_ON_EXCHANGE = EVENT_RFCARD_OFF + 3;
	/**
	 * 非接触式智能卡PowerUp成功响应事件ID，其值772
	 */
	public static final int EVENT_RFCARD_CPU_ON_POWERUP = EVENT_RFCARD_OFF + 4;
	/**
	 * 非接触式智能卡开启扩展成功响应事件ID，其值773
	 */
	public static final int EVENT_RFCARD_ON_SEARCH_EX = EVENT_RFCARD_OFF + 5;
	/**
	 * 非接触式智能卡开启透传响应事件ID，其值774
	 */
	public static final int EVENT_RFCARD_ON_TRANSPARENT = EVENT_RFCARD_OFF + 6;
	/**
	 * 非接触式智能卡输入成功响应事件ID，其值775
	 */
	public static final int EVENT_RFCARD_ON_IOCTL = EVENT_RFCARD_OFF + 7;

	// EMV电子钱包
	private static final int EVENT_EMV_OFF = 1536;
	/**
	 * 表示EMV电子钱包开启成功响应事件ID，其值1537
	 */
	public static final int EVENT_EMV_ON_RESPONSE = EVENT_EMV_OFF + 1;
	/**
	 * 表示EMV电子钱包处理事件开启成功响应事件ID，其值1538
	 */
	public static final int EVENT_EMV_PROCESS_ON_RESPONSE = EVENT_EMV_OFF + 2;
	/**
	 * 表示EMV交易中的消息通知事件ID，其值1539
	 */
	public static final int EVENT_EMV_MESSAGE_EVENT = EVENT_EMV_OFF + 3;

	// 触摸屏
	public static final int EVENT_SIGNPANEL_OFF = 2304;
	/**
	 * 表示触摸屏的开启事件ID，其值2305
	 */
	public static final int EVENT_SIGNPANEL_ON_SIGN = EVENT_SIGNPANEL_OFF + 1;

	// 二维码扫码器
	private static final int EVENT_SCANNER_OFF = 1280;
	/**
	 * 表示二维码扫码器开启成功响应事件ID，其值1281
	 */
	public static final int EVENT_SCANNER_ON_SCAN = EVENT_SCANNER_OFF + 1;

	// 打印机
	private static final int EVENT_PRINTER_OFF = 512;
	/**
	 * 表示打印机开启成功响应事件ID，其值513
	 */
	public static final int EVENT_PRINTER_RESULT = EVENT_PRINTER_OFF + 1;

	// 二代证读卡器
	private static final int EVENT_IDCARD_OFF = 1792;
	/**
	 * 表示身份证读卡器开启成功响应事件ID，其值1793
	 */
	public static final int EVENT_IDCARD_ON_POLLCARD = EVENT_IDCARD_OFF + 1;
	/**
	 * 表示身份证读卡器选卡成功事件ID，其值1794
	 */
	public static final int EVENT_IDCARD_ON_SELECTCARD = EVENT_IDCARD_OFF + 2;
	/**
	 * 表示身份证读卡器认证成功返回文本消息事件ID，其值1795
	 */
	public static final int EVENT_IDCARD_ON_READ_FIXMSG = EVENT_IDCARD_OFF + 3;
	/**
	 * 表示身份证读卡器读卡成功事件ID，其值1796
	 */
	public static final int EVENT_IDCARD_ON_READ_APPENDMSG = EVENT_IDCARD_OFF + 4;
	/**
	 * 表示身份证读卡器认证成功返回图片消息事件ID，其值1797
	 */
	public static final int EVENT_IDCARD_ON_READ_MANAGEMSG = EVENT_IDCARD_OFF + 5;

	// 非接触CPU卡
	private static final int EVENT_NFCRFREADER_OFF = 2048;
	/**
	 * 表示非接触式CPU卡上电成功事件触发ID，其值2049
	 */
	public static final int EVENT_NFCRFREADER_ON_POLLCARD = EVENT_NFCRFREADER_OFF + 1;

	// Felica卡
	public static final int EVENT_FELICA_OFF = 2560;
	/**
	 * 表示Felica卡开启事件触发ID，其值2561
	 */
	public static final int EVENT_FELICA_POLL = EVENT_FELICA_OFF + 1;
	/**
	 * 表示Felica卡激活事件触发ID，其值2562
	 */
	public static final int EVENT_FELICA_ACTIVATE = EVENT_FELICA_OFF + 2;
	/**
	 * 表示Felica卡执行命令事件触发ID
	 */
	public static final int EVENT_FELICA_COMMAND = EVENT_FELICA_OFF + 3;

	// 连接容器
	public static final int EVENT_DOCKER_OFFSET = 0xB20;
	/**
	 * These two are plain numbers rather than base plus index, and getDescription has no case for
	 * them, so they print as "0x1000" and "0x1001".
	 */
	public static final int EVENT_DOCKER_OFF = 4096;
	public static final int EVENT_DOCKER_ON_RESULT = 4097;
	/**
	 * 0xB20 is 2848, so this pair event is 2849, the ID that WifiDocker.OnPairResultListener
	 * reports from getEventId.
	 */
	public static final int EVENT_DOCKER_PAIR = EVENT_DOCKER_OFFSET + 1;

	// 以太网口连接器
	public static final int EVENT_DOCKER_ETH_OFFSET = 0xB00;
	/**
	 * 0xB00 is 2816, which gives 2817 for set-info and 2818 for get-info; both stay below the
	 * 0xB20 dock base.
	 */
	public static final int EVENT_DOCKER_ETH_SET_INFO = EVENT_DOCKER_ETH_OFFSET + 1;
	public static final int EVENT_DOCKER_ETH_GET_INFO = EVENT_DOCKER_ETH_OFFSET + 2;

	/**
	 * 获取消息的文本描述，用于异常、或者调试
	 */
	public static String getDescription(int eventId) {
		String txt;
		// Each case label must be a distinct compile-time constant, so an added event whose value
		// equals an existing case stops compilation instead of silently sharing a name.
		switch (eventId) {
		// Cases use the constants themselves, so changing a base or index above changes both the
		// ID and the value matched here.
		case EVENT_MAG_CARD_ON_SEARCH:
			txt = "EVENT_MAG_CARD_ON_SEARCH";
			break;
		case EVENT_MAG_AUTH_ON_SEARCH:
			txt = "EVENT_MAG_AUTH_ON_SEARCH";
			break;
		case EVENT_INSERT_CARD_ON_SEARCH:
			txt = "EVENT_INSERT_CARD_ON_SEARCH";
			break;
		case EVENT_INSERT_CARD_CPU_ON_EXCHANGE:
			txt = "EVENT_INSERT_CARD_CPU_ON_EXCHANGE";
			break;
		case EVENT_INSERT_CARD_ON_POWERUP:
			txt = "EVENT_INSERT_CARD_ON_POWERUP";
			break;
		case EVENT_RFCARD_ON_SEARCH:
			txt = "EVENT_RFCARD_ON_SEARCH";
			break;
		case EVENT_RFCARD_ON_ACTIVE:
			txt = "EVENT_RFCARD_ON_ACTIVE";
			break;
		case EVENT_RFCARD_CPU_ON_EXCHANGE:
			txt = "EVENT_RFCARD_CPU_ON_EXCHANGE";
			break;
		case EVENT_RFCARD_CPU_ON_POWERUP:
			txt = "EVENT_RFCARD_CPU_ON_POWERUP";
			break;
		case EVENT_RFCARD_ON_SEARCH_EX:
			txt = "EVENT_RFCARD_ON_SEARCH_EX";
			break;
		case EVENT_RFCARD_ON_TRANSPARENT:
			txt = "EVENT_RFCARD_ON_TRANSPARENT";
			break;
		case EVENT_RFCARD_ON_IOCTL:
			txt = "EVENT_RFCARD_ON_IOCTL";
			break;
		case EVENT_EMV_ON_RESPONSE:
			txt = "EVENT_EMV_ON_RESPONSE";
			break;
		case EVENT_EMV_PROCESS_ON_RESPONSE:
			txt = "EVENT_EMV_PROCESS_ON_RESPONSE";
			break;
		case EVENT_EMV_MESSAGE_EVENT:
			txt = "EVENT_EMV_MESSAGE_EVENT";
			break;
		case EVENT_SIGNPANEL_ON_SIGN:
			txt = "EVENT_SIGNPANEL_ON_SIGN";
			break;
		case EVENT_SCANNER_ON_SCAN:
			txt = "EVENT_SCANNER_ON_SCAN";
			break;
		case EVENT_PRINTER_RESULT:
			txt = "EVENT_PRINTER_RESULT";
			break;
		case EVENT_IDCARD_ON_POLLCARD:
			txt = "EVENT_IDCARD_ON_POLLCARD";
			break;
		case EVENT_IDCARD_ON_SELECTCARD:
			txt = "EVENT_IDCARD_ON_SELECTCARD";
			break;
		case EVENT_IDCARD_ON_READ_FIXMSG:
			txt = "EVENT_IDCARD_ON_READ_FIXMSG";
			break;
		case EVENT_IDCARD_ON_READ_APPENDMSG:
			txt = "EVENT_IDCARD_ON_READ_APPENDMSG";
			break;
		case EVENT_IDCARD_ON_READ_MANAGEMSG:
			txt = "EVENT_IDCARD_ON_READ_MANAGEMSG";
			break;
		case EVENT_NFCRFREADER_ON_POLLCARD:
			txt = "EVENT_NFCRFREADER_ON_POLLCARD";
			break;
		case EVENT_FELICA_POLL:
			txt = "EVENT_FELICA_POLL";
			break;
		case EVENT_FELICA_ACTIVATE:
			txt = "EVENT_FELICA_ACTIVATE";
			break;
		// This resolves to 2560 + 3 = 2563, the next value after the activate event.
		case EVENT_FELICA_COMMAND:
			txt = "EVENT_FELICA_COMMAND";
			break;

		// The dock cases resolve 2849, 2817 and 2818 to their names.
		case EVENT_DOCKER_PAIR:
			txt = "EVENT_DOCKER_PAIR";
			break;
		case EVENT_DOCKER_ETH_SET_INFO:
			txt = "EVENT_DOCKER_ETH_SET_INFO";
			break;
		case EVENT_DOCKER_ETH_GET_INFO:
			txt = "EVENT_DOCKER_ETH_GET_INFO";
			break;
		default:
			// Unlisted IDs become lowercase hex with a "0x" prefix. For example, 4096 gives
			// "0x1000" and -1 gives "0xffffffff", because toHexString treats the int as unsigned.
			txt = "0x" + Integer.toHexString(eventId);
			break;
		}
		return txt;
	}
}
