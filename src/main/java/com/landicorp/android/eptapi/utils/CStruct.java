package com.landicorp.android.eptapi.utils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A C-like struct: the fields named by getDeclaredMemberNames are laid out in that order, an int
 * as 4 little-endian bytes and a byte[] as its fixed length.
 */
public abstract class CStruct implements BinaryData {

	protected abstract String[] getDeclaredMemberNames();

	private Field[] fields() {
		String[] names = getDeclaredMemberNames();
		Field[] fields = new Field[names.length];
		try {
			for (int i = 0; i < names.length; i++) {
				// getDeclaredField searches only the concrete class, so fields declared in a
				// superclass are not found.
				fields[i] = getClass().getDeclaredField(names[i]);
				fields[i].setAccessible(true);
			}
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
		return fields;
	}

	private static int sizeOf(Field field, Object value) {
		// Only int and byte[] are supported; any other field type fails the cast.
		return field.getType() == int.class ? 4 : ((byte[]) value).length;
	}

	public byte[] toBinary() {
		try {
			Field[] fields = fields();
			int size = 0;
			for (Field f : fields) {
				size += sizeOf(f, f.get(this));
			}
			// For example, an int followed by a byte[3] gives 7 bytes, and int 1 is written as 01
			// 00 00 00.
			ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
			for (Field f : fields) {
				if (f.getType() == int.class) {
					out.putInt(f.getInt(this));
				} else {
					out.put((byte[]) f.get(this));
				}
			}
			return out.array();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fills the fields in order; a short input leaves the remaining fields unchanged.
	 */
	public void fromBinary(byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		try {
			for (Field f : fields()) {
				if (f.getType() == int.class) {
					// An incomplete int is not read, and that field and the ones after it keep
					// their values.
					if (in.remaining() < 4) {
						return;
					}
					f.setInt(this, in.getInt());
				} else {
					byte[] field = (byte[]) f.get(this);
					// Bytes are read into the existing array, so its length fixes how many bytes
					// the field takes.
					int n = Math.min(field.length, in.remaining());
					in.get(field, 0, n);
					if (n < field.length) {
						return;
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies value into the fixed-size field, truncating it and zero-filling the rest.
	 */
	protected void setBytes(byte[] field, byte[] value) {
		// For example, a field of 4 with value {1,2} becomes {1,2,0,0}; a null value zero-fills
		// the field.
		int n = value == null ? 0 : Math.min(field.length, value.length);
		if (n > 0) {
			System.arraycopy(value, 0, field, 0, n);
		}
		for (int i = n; i < field.length; i++) {
			field[i] = 0;
		}
	}
}
