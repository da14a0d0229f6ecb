package com.landicorp.android.eptapi.device;

/**
 * The link a UartDevice runs over: the terminal's own port or a dock over Bluetooth or Wi-Fi.
 */
public enum Channel {
	/**
	 * ordinal() follows this order, so inserting a constant changes the ordinals of those after
	 * it.
	 */
	WIRED, BT, WIFI
}
