// Stand-in for the VPN core sing-box libbox, reached by reflection from SingBoxRunner: accepts a
// config and reports started/closed; it carries no traffic.
package io.nekohasekai.libbox;

public final class Libbox {
  public static void setup(String workDir, String tempDir, boolean debug) {}

  public static BoxService newService(String config) {
    if (config == null || config.isEmpty()) throw new IllegalArgumentException("empty config");
    return new BoxService();
  }

  public static final class BoxService {
    private volatile boolean running;

    public void start() { running = true; }

    public void close() { running = false; }
  }
}
