// Stand-in for the VPN core libXray (gomobile build of xray-core, with the hy2* calls of the hysteria2 build).
// It accepts a config, reports started/stopped and answers the local SOCKS5 probe; it carries no traffic.
package org.amnezia.vpn.protocol.xray.libXray;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LibXray {
  private static volatile Socks xray;
  private static volatile Socks hy2;

  /**
   * The controller is ignored; libXray calls it to protect outgoing sockets.
   */
  public static String registerDialerController(DialerController c) { return ""; }

  public static String registerListenerController(DialerController c) { return ""; }

  public static String initLogger(Logger l) { return ""; }

  public static void initXray(String assetsPath) {}

  /**
   * Fixed text in this stub; libXray reports the xray-core version.
   */
  public static String xrayVersion() { return "stand-in"; }

  /** Starts the config's SOCKS inbound (with its password account, if any). */
  public static String runXray(String datDir, String configPath, long maxMemory) {
    // Only the first socks inbound is opened, on loopback, and each request gets HTTP 204;
    // xray-core runs every inbound and routes through outbounds.
    try {
      JSONObject cfg = new JSONObject(new String(Files.readAllBytes(new File(configPath).toPath()), StandardCharsets.UTF_8));
      JSONArray ins = cfg.optJSONArray("inbounds");
      for (int i = 0; ins != null && i < ins.length(); i++) {
        JSONObject in = ins.getJSONObject(i);
        if (!"socks".equals(in.optString("protocol"))) continue;
        JSONObject acc = in.optJSONObject("settings") == null ? null
            : in.getJSONObject("settings").optJSONArray("accounts") == null ? null
            : in.getJSONObject("settings").getJSONArray("accounts").optJSONObject(0);
        stopXray();
        xray = new Socks(in.getInt("port"), acc == null ? null : acc.optString("user"), acc == null ? null : acc.optString("pass"));
        return "";
      }
      return "no socks inbound";
    } catch (Exception e) {
      return String.valueOf(e.getMessage());
    }
  }

  public static String stopXray() {
    if (xray != null) xray.close();
    xray = null;
    return "";
  }

  /** Writes a one-outbound config from a share link (scheme, host, port). */
  public static String convertShareTextToXrayJson(String textPath, String xrayJsonPath) {
    try {
      String link = new String(Files.readAllBytes(new File(textPath).toPath()), StandardCharsets.UTF_8).trim();
      // The link's query and fragment are dropped; libXray's converter also turns the query into
      // stream and security settings.
      java.net.URI u = new java.net.URI(link.split("#")[0]);
      JSONObject server = new JSONObject().put("address", u.getHost()).put("port", u.getPort());
      JSONObject out = new JSONObject().put("protocol", u.getScheme())
          .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)));
      Files.write(new File(xrayJsonPath).toPath(),
          new JSONObject().put("outbounds", new JSONArray().put(out)).toString().getBytes(StandardCharsets.UTF_8));
      return "";
    } catch (Exception e) {
      return String.valueOf(e.getMessage());
    }
  }

  public static String queryStats(String server, String dir) {
    try {
      // Always writes an empty stat list; libXray fills it from the running core's stats service.
      Files.write(new File(dir, "stats.json").toPath(), "{\"stat\":[]}".getBytes(StandardCharsets.UTF_8));
      return "";
    } catch (Exception e) {
      return String.valueOf(e.getMessage());
    }
  }

  /**
   * Empty in this stub; libXray's tun2socks forwards the TUN device's packets to the proxy.
   */
  public static String startTun2Socks(Tun2SocksConfig conf, long fd) { return ""; }

  public static String stopTun2Socks() { return ""; }

  public static String hy2Start(long tunFd, String uri, long mtu) {
    hy2Stop();
    try {
      hy2 = new Socks(0, null, null);
      return "";
    } catch (Exception e) {
      return String.valueOf(e.getMessage());
    }
  }

  public static String hy2State() { return hy2 != null ? "running" : "failed:not started"; }

  public static String hy2SocksAddr() { return hy2 != null ? "127.0.0.1:" + hy2.server.getLocalPort() : ""; }

  public static void hy2Stop() {
    if (hy2 != null) hy2.close();
    hy2 = null;
  }

  /** Loopback SOCKS5 that grants CONNECT and answers any request with HTTP 204. */
  private static final class Socks implements Runnable {
    final ServerSocket server;
    private final String user;
    private final String pass;

    Socks(int port, String user, String pass) throws Exception {
      this.server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
      this.user = user;
      this.pass = pass;
      Thread t = new Thread(this, "libxray-stand-in");
      t.setDaemon(true);
      t.start();
    }

    void close() {
      try { server.close(); } catch (Exception ignored) {}
    }

    @Override public void run() {
      while (!server.isClosed()) {
        try (Socket s = server.accept()) {
          s.setSoTimeout(5000);
          serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
        } catch (Exception ignored) {}
      }
    }

    private void serve(DataInputStream in, OutputStream out) throws Exception {
      if (in.read() != 5) return;
      in.readFully(new byte[in.read()]);
      boolean auth = user != null && !user.isEmpty();
      out.write(new byte[] {5, (byte) (auth ? 2 : 0)});
      if (auth) {
        in.read();
        String u = new String(readBytes(in), StandardCharsets.UTF_8);
        String p = new String(readBytes(in), StandardCharsets.UTF_8);
        boolean ok = u.equals(user) && p.equals(pass);
        out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
        if (!ok) return;
      }
      in.readFully(new byte[3]);
      int atyp = in.read();
      in.readFully(new byte[atyp == 1 ? 4 : atyp == 4 ? 16 : in.read()]);
      in.readFully(new byte[2]);
      out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
      in.read(new byte[1024]);
      out.write("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
    }

    private static byte[] readBytes(DataInputStream in) throws Exception {
      byte[] b = new byte[in.read()];
      in.readFully(b);
      return b;
    }
  }
}
