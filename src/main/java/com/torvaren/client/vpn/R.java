package com.torvaren.client.vpn;

public final class R {
  public static final class drawable {
    public static int ic_vpn_key = 2131230879;

    private drawable() {}
  }

  private R() {}
}
