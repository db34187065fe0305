/*
 * Creates PendingVerificationsViewModel objects from providers of the API client, the token store
 * and the device-id provider. get() resolves each provider at call time and passes the three
 * values to newInstance, which forwards them to the constructor in the same order.
 */
package com.torvaren.client.feature.auth;

import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.DeviceIdProvider;
import com.torvaren.client.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PendingVerificationsViewModel_Factory implements Factory<PendingVerificationsViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<DeviceIdProvider> deviceIdProvider;

  /**
   * The constructor only stores the providers, so no dependency is created until get() is called.
   */
  public PendingVerificationsViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<DeviceIdProvider> deviceIdProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.deviceIdProvider = deviceIdProvider;
  }

  @Override
  public PendingVerificationsViewModel get() {
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), deviceIdProvider.get());
  }

  public static PendingVerificationsViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<DeviceIdProvider> deviceIdProvider) {
    return new PendingVerificationsViewModel_Factory(apiProvider, tokenStoreProvider, deviceIdProvider);
  }

  /**
   * Static helper for callers that already have the three dependencies and want a view model
   * without going through providers.
   */
  public static PendingVerificationsViewModel newInstance(ClientApi api, TokenStore tokenStore,
      DeviceIdProvider deviceIdProvider) {
    return new PendingVerificationsViewModel(api, tokenStore, deviceIdProvider);
  }
}
