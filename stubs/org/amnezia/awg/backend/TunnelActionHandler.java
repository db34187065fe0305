// Stand-in for the VPN core AmneziaWG (org.amnezia.awg tunnel library): pre/post-up hook interface.
package org.amnezia.awg.backend;

public interface TunnelActionHandler {}
