package com.torvaren.client.feature.support;

public final class R {

  private R() { }
}
