// Stand-in for the VPN core AmneziaWG GoBackend: accepts a config, reports UP/DOWN and a handshake
// once UP; it opens no tunnel and carries no traffic.
package org.amnezia.awg.backend;

import android.content.Context;
import org.amnezia.awg.config.Config;

public final class GoBackend extends AbstractBackend {
  private volatile Tunnel.State state = Tunnel.State.DOWN;
  private volatile long upAt;

  public GoBackend(Context context, TunnelActionHandler handler) {}

  @Override public Tunnel.State setState(Tunnel tunnel, Tunnel.State s, Config config) {
    if (s == Tunnel.State.UP && config == null) throw new IllegalArgumentException("no config");
    state = s;
    upAt = s == Tunnel.State.UP ? System.currentTimeMillis() : 0L;
    tunnel.onStateChange(s);
    return state;
  }

  @Override public Tunnel.State getState(Tunnel tunnel) { return state; }

  @Override public Statistics getStatistics(Tunnel tunnel) { return new Statistics(upAt); }
}
