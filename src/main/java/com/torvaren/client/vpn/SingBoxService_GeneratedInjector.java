/*
 * Declares the hook through which a Hilt component injects the fields of a SingBoxService.
 */
package com.torvaren.client.vpn;

public interface SingBoxService_GeneratedInjector {
  void injectSingBoxService(SingBoxService singBoxService);
}
