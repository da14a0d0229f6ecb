package com.zenvitra.realname.web;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.zenvitra.realname.web";
  public static final String BUILD_TYPE = "debug";
  public static final String apkWebUrl = "https://auth.example/authLogin";
}
