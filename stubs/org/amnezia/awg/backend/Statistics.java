// Stand-in for the VPN core AmneziaWG (org.amnezia.awg tunnel library): per-peer statistics.
package org.amnezia.awg.backend;

public final class Statistics {
  private final long handshakeMillis;

  Statistics(long handshakeMillis) { this.handshakeMillis = handshakeMillis; }

  /**
   * One placeholder peer while UP; real statistics list tunnel peers.
   */
  public String[] peers() { return handshakeMillis > 0 ? new String[] {"peer"} : new String[0]; }

  public PeerStats peer(String key) { return handshakeMillis > 0 ? new PeerStats(handshakeMillis) : null; }

  public static final class PeerStats {
    private final long latest;

    PeerStats(long latest) { this.latest = latest; }

    public long latestHandshakeEpochMillis() { return latest; }
  }
}
