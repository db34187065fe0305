package com.torvaren.client.core.storage;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String LIBRARY_PACKAGE_NAME = "com.torvaren.client.core.storage";

  public static final String BUILD_TYPE = "debug";
}
