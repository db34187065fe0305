/*
 * Declares one hook that fills a VpnTileService instance's injected dependencies.
 */
package com.torvaren.client.tile;

public interface VpnTileService_GeneratedInjector {
  void injectVpnTileService(VpnTileService vpnTileService);
}
