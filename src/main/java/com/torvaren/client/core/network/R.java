package com.torvaren.client.core.network;

public final class R {
  private R() {
  }
}
