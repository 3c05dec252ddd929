package com.garlerex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garlerex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.1.9";
  // Fields from build type: release
  public static final String SERVER_URL = "https://api.backend.example";
  public static final String SIP_URL = "voip1.backend.example";
}
