// Stand-in for the VPN core AmneziaWG (org.amnezia.awg.config): config parse error.
package org.amnezia.awg.config;

public class BadConfigException extends Exception {
  public BadConfigException(String message) { super(message); }
}
