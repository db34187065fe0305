package com.torvaren.client.feature.settings;

public final class R {
  private R() {}
}
