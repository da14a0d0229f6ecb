package com.landicorp.android.eptapi.utils;

/**
 * Cache keys built from a package name and device names.
 */
public class DeviceKeys {
	private static final String SEPARATOR = "|";

	public static String createKey(String... parts) {
		return String.join(SEPARATOR, parts);
	}

	public static boolean matchPackageName(String key, String packageName) {
		// The separator keeps "app" from matching keys of "app2".
		return key.startsWith(packageName + SEPARATOR);
	}
}
