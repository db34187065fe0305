// Stand-in for the VPN core libXray (gomobile): socket-protect callback interface.
package org.amnezia.vpn.protocol.xray.libXray;

public interface DialerController {
  boolean protectFd(long fd);
}
