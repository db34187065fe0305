// Stand-in for the VPN core AmneziaWG (org.amnezia.awg tunnel library): backend interface.
package org.amnezia.awg.backend;

import org.amnezia.awg.config.Config;

public interface Backend {
  Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception;

  Tunnel.State getState(Tunnel tunnel) throws Exception;

  Statistics getStatistics(Tunnel tunnel) throws Exception;
}
