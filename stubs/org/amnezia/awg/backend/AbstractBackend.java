// Stand-in for the VPN core AmneziaWG (org.amnezia.awg tunnel library): backend base and its VpnService.
package org.amnezia.awg.backend;

public abstract class AbstractBackend implements Backend {
  public static class VpnService extends android.net.VpnService {}
}
