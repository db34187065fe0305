package com.torvaren.client.feature.home;

public final class R {
  private R() {
  }
}
