package com.torvaren.client.feature.profile;

public final class R {
  private R() {}

  public static final class drawable {
    public static int avatar_1 = 0x7f080054;

    public static int avatar_2 = 0x7f080055;

    public static int avatar_3 = 0x7f080056;

    public static int avatar_4 = 0x7f080057;

    public static int avatar_5 = 0x7f080058;

    private drawable() {}
  }
}
