package com.landicorp.android.eptapi.emv;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the lists the EMV service writes: an int count, then one byte array per item.
 */
public class EmvRequestExecutor {
	public static <T extends BinaryData> List<T> getList(Parcel src, Class<T> type) {
		List<T> list = new ArrayList<T>();
		getList(src, type, list);
		return list;
	}

	/**
	 * type needs a no-arg constructor and must implement BinaryData; otherwise reflection or the
	 * cast throws.
	 */
	public static <T> void getList(Parcel src, Class<T> type, List<T> out) {
		// A zero or negative count reads no items and leaves out unchanged.
		int count = src.readInt();
		for (int i = 0; i < count; i++) {
			byte[] data = src.createByteArray();
			try {
				T item = type.newInstance();
				((BinaryData) item).fromBinary(data);
				out.add(item);
			} catch (InstantiationException | IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
}
