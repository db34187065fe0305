package com.torvaren.client.feature.auth;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String LIBRARY_PACKAGE_NAME = "com.torvaren.client.feature.auth";

  public static final String BUILD_TYPE = "debug";
}
