// Stand-in for the VPN core AmneziaWG (org.amnezia.awg tunnel library): no-op hook.
package org.amnezia.awg.backend;

public class NoopTunnelActionHandler implements TunnelActionHandler {}
