// Stand-in for the VPN core AmneziaWG (org.amnezia.awg.config): accepts a wg-quick text with an
// [Interface] and a [Peer] section.
package org.amnezia.awg.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Config {
  private Config() {}

  public static Config parse(InputStream in) throws IOException, BadConfigException {
    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    if (!text.contains("[Interface]") || !text.contains("[Peer]")) throw new BadConfigException("missing [Interface] or [Peer]");
    return new Config();
  }
}
