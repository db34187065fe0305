/*
 * Creates LocationsViewModel instances for Dagger from five providers: API, VPN controller, token
 * store, application Context and own-keys repository. create only captures the providers. get()
 * resolves all five each time it runs and passes them to newInstance, which calls the constructor
 * directly. That keeps provider lookup separate from construction, so callers that already hold
 * the five objects can use newInstance alone.
 */
package com.torvaren.client.feature.locations;

import android.content.Context;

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
public final class LocationsViewModel_Factory implements Factory<LocationsViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<VpnController> controllerProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  // Supplies the fourth constructor argument; the factory keeps only this provider, not a Context,
  // and passes on whatever Context the provider returns.
  private final Provider<Context> appContextProvider;

  private final Provider<OwnKeysRepository> ownKeysProvider;

  public LocationsViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<VpnController> controllerProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<Context> appContextProvider, Provider<OwnKeysRepository> ownKeysProvider) {
    this.apiProvider = apiProvider;
    this.controllerProvider = controllerProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.appContextProvider = appContextProvider;
    this.ownKeysProvider = ownKeysProvider;
  }

  @Override
  public LocationsViewModel get() {
    // The arguments must follow newInstance's parameter order. Because all five parameter types
    // differ, a wrong order fails to compile rather than silently swapping values. Each call
    // yields a new view model.
    return newInstance(apiProvider.get(), controllerProvider.get(), tokenStoreProvider.get(), appContextProvider.get(), ownKeysProvider.get());
  }

  public static LocationsViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<VpnController> controllerProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<Context> appContextProvider, Provider<OwnKeysRepository> ownKeysProvider) {
    return new LocationsViewModel_Factory(apiProvider, controllerProvider, tokenStoreProvider, appContextProvider, ownKeysProvider);
  }

  public static LocationsViewModel newInstance(ClientApi api, VpnController controller,
      TokenStore tokenStore, Context appContext, OwnKeysRepository ownKeys) {
    return new LocationsViewModel(api, controller, tokenStore, appContext, ownKeys);
  }
}
