/*
 * Builds HomeViewModel instances for Dagger from four providers: VPN controller, client API, token
 * store and own-keys repository. The static create only stores the providers and resolves nothing.
 * get() asks every provider for a value in constructor order and hands the results to newInstance,
 * which calls the HomeViewModel constructor directly. newInstance can also be called with
 * dependencies that are already resolved, skipping the providers.
 */
package com.torvaren.client.feature.home;

import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.TokenStore;
import com.torvaren.client.vpn.VpnController;
import com.torvaren.client.vpn.own.OwnKeysRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<VpnController> controllerProvider;

  private final Provider<ClientApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<OwnKeysRepository> ownKeysProvider;

  public HomeViewModel_Factory(Provider<VpnController> controllerProvider,
      Provider<ClientApi> apiProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<OwnKeysRepository> ownKeysProvider) {
    this.controllerProvider = controllerProvider;
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.ownKeysProvider = ownKeysProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each call resolves all four providers again and builds a new HomeViewModel; this factory
    // caches nothing, so whether the dependencies are shared depends only on how each Provider is
    // scoped.
    return newInstance(controllerProvider.get(), apiProvider.get(), tokenStoreProvider.get(), ownKeysProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<VpnController> controllerProvider,
      Provider<ClientApi> apiProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<OwnKeysRepository> ownKeysProvider) {
    return new HomeViewModel_Factory(controllerProvider, apiProvider, tokenStoreProvider, ownKeysProvider);
  }

  public static HomeViewModel newInstance(VpnController controller, ClientApi api,
      TokenStore tokenStore, OwnKeysRepository ownKeys) {
    return new HomeViewModel(controller, api, tokenStore, ownKeys);
  }
}
