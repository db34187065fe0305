// Stand-in for the VPN core libXray (gomobile): log sink interface.
package org.amnezia.vpn.protocol.xray.libXray;

public interface Logger {
  void error(String s);

  void warning(String s);

  long write(byte[] p) throws Exception;
}
