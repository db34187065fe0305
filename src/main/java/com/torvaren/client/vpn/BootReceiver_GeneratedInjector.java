/*
 * Declares the hook through which a Hilt component injects the fields of a BootReceiver.
 */
package com.torvaren.client.vpn;

public interface BootReceiver_GeneratedInjector {
  void injectBootReceiver(BootReceiver bootReceiver);
}
