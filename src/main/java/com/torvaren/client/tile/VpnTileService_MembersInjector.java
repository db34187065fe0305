/*
 * Fills a VpnTileService's controller and tokenStore fields from two Dagger providers.
 * injectMembers takes one value from each provider, controller first and then tokenStore, and
 * writes each into the instance. The static setters let callers assign a value they already hold,
 * without a provider.
 */
package com.torvaren.client.tile;

import com.torvaren.client.core.storage.TokenStore;
import com.torvaren.client.vpn.VpnController;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VpnTileService_MembersInjector implements MembersInjector<VpnTileService> {
  private final Provider<VpnController> controllerProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public VpnTileService_MembersInjector(Provider<VpnController> controllerProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.controllerProvider = controllerProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  public static MembersInjector<VpnTileService> create(
      Provider<VpnController> controllerProvider, Provider<TokenStore> tokenStoreProvider) {
    return new VpnTileService_MembersInjector(controllerProvider, tokenStoreProvider);
  }

  @Override
  public void injectMembers(VpnTileService instance) {
    // get() is called again on every injection, so whether services share one controller depends
    // on what the provider returns.
    injectController(instance, controllerProvider.get());
    injectTokenStore(instance, tokenStoreProvider.get());
  }

  // Assigns the field directly with no null check, so the field must stay visible to this package.
  public static void injectController(VpnTileService instance, VpnController controller) {
    instance.controller = controller;
  }

  public static void injectTokenStore(VpnTileService instance, TokenStore tokenStore) {
    instance.tokenStore = tokenStore;
  }
}
