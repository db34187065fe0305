package com.torvaren.client.feature.auth;

public final class R {
  private R() {}

  public static final class drawable {
    public static int onboarding_fallback = 2131230895;

    private drawable() {}
  }
}
