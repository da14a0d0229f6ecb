package com.zenvitra.realname;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zenvitra.realname";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "1.1.6";
  public static final String apkWebUrl = "https://auth.example/authLogin";
  public static final String screenOrientation = "portrait";
}
