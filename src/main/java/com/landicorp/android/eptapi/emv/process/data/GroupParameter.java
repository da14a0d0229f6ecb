package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

/**
 * SM group parameters, appended to a parcel as one byte array.
 */
public class GroupParameter extends RawBinaryData {
	public void writeToParcel(Parcel dest) {
		// writeByteArray writes the length before the bytes, so the reader takes them back with
		// createByteArray.
		dest.writeByteArray(toBinary());
	}
}
