package com.torvaren.client.core.domain;

public final class R {
  private R() {
  }
}
