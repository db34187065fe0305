package com.torvaren.client.feature.subscription;

/** Build constants of the debug build. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.torvaren.client.feature.subscription";
  public static final String BUILD_TYPE = "debug";
}
