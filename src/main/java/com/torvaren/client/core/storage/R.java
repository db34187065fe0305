package com.torvaren.client.core.storage;

public final class R {
  private R() {
  }
}
