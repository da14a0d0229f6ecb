package com.dralero.mid.util;

/**
 * Reports the middleware platform version that DeviceFactory chooses its implementations by:
 * 1 for the socket platform, 2 for the v8 platform. The platform sets it in the system property
 * "com.dralero.mid.version"; without it the version is 0, which no platform uses.
 */
public class VersionHelper {

	public static final String VERSION_PROPERTY = "com.dralero.mid.version";

	/**
	 * Created eagerly with the class, so every caller shares one instance.
	 */
	private static final VersionHelper instance = new VersionHelper();

	public static VersionHelper getInstance() {
		return instance;
	}

	public int getVersion() {
		// Integer.getInteger returns the default 0 both when the property is missing and when it
		// cannot be decoded as an integer.
		return Integer.getInteger(VERSION_PROPERTY, 0);
	}
}
