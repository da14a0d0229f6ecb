package com.renletro.emv;

/**
 * The version of this SDK that last ran a key operation.
 */
public class SdkVersion {

    private static String version;

    /**
     * Each call replaces the stored value; the latest call wins.
     */
    public static void setVersion(String version) {
        SdkVersion.version = version;
    }
}
