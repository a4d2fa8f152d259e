package com.dorrovel.uae.demo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dorrovel.uae.premium.preview";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "2.6.4";
  public static final String API_BASE_URL = "http://127.0.0.1:3129";
}
