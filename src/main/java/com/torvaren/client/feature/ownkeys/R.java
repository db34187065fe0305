package com.torvaren.client.feature.ownkeys;

public final class R {
  private R() {
  }
}
