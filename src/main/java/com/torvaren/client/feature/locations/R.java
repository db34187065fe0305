package com.torvaren.client.feature.locations;

public final class R {
  private R() {
  }
}
