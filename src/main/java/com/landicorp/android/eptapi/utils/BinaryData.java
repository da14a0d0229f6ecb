package com.landicorp.android.eptapi.utils;

/**
 * An object exchanged with the terminal service in binary form.
 */
public interface BinaryData {
	byte[] toBinary();

	/**
	 * Implementations differ on null input: RawBinaryData takes it as empty.
	 */
	void fromBinary(byte[] data);
}
