package com.torvaren.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /**
   * Backend base URL.
   */
  public static final String API_BASE_URL = "http://10.0.2.2:3001";

  public static final String APPLICATION_ID = "com.torvaren.client";

  public static final String BUILD_TYPE = "debug";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  /**
   * Google OAuth web client id.
   */
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";

  public static final int VERSION_CODE = 228;

  public static final String VERSION_NAME = "2.2.17";
}
