/*
 * Every check except checkNotInRange throws an unchecked exception: NullPointerException for null,
 * IllegalArgumentException for the rest. checkNotInRange returns a flag instead and leaves the
 * reaction to the caller.
 */
package com.landicorp.android.eptapi.utils;

/**
 * Argument checks shared by the device classes.
 */
public class Precondition {
	public static void checkNotNull(Object obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
	}

	public static void checkNotEmpty(String value) {
		// Only the length is tested, so a string of spaces passes.
		if (value == null || value.length() == 0) {
			throw new IllegalArgumentException("empty string");
		}
	}

	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	public static void checkArgument(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Returns true when value lies outside [min, max].
	 */
	public static boolean checkNotInRange(long value, long min, long max) {
		// The bounds are inclusive, so (5, 1, 5) gives false; if min is greater than max, every
		// value counts as out of range.
		return value < min || value > max;
	}
}
