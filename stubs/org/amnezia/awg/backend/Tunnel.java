// Stand-in for the VPN core AmneziaWG (org.amnezia.awg tunnel library): tunnel interface.
package org.amnezia.awg.backend;

public interface Tunnel {
  enum State { DOWN, UP }

  String getName();

  void onStateChange(State newState);

  boolean isMetered();

  boolean isIpv4ResolutionPreferred();
}
