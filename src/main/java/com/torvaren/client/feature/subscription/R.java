package com.torvaren.client.feature.subscription;

public final class R {
  private R() {}
}
