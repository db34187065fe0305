package com.torvaren.client.feature.notifications;

public final class R {
  private R() {
  }
}
