// Stand-in for the VPN core libXray (gomobile): tun2socks settings holder.
package org.amnezia.vpn.protocol.xray.libXray;

public final class Tun2SocksConfig {
  private long mtu;
  private String proxy = "";
  private String device = "";
  private String logLevel = "";

  public long getMTU() { return mtu; }
  public void setMTU(long v) { mtu = v; }
  public String getProxy() { return proxy; }
  public void setProxy(String v) { proxy = v; }
  public String getDevice() { return device; }
  public void setDevice(String v) { device = v; }
  public String getLogLevel() { return logLevel; }
  public void setLogLevel(String v) { logLevel = v; }
}
