/*
 * Builds AuthRepository objects from four providers: the API client, token store, device-id
 * provider and fingerprint provider. Each get() asks every provider for a value and passes the
 * values, in constructor order, to newInstance. Whether repositories share objects depends on how
 * those providers are scoped.
 */
package com.torvaren.client.feature.auth;

import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.DeviceFingerprintProvider;
import com.torvaren.client.core.storage.DeviceIdProvider;
import com.torvaren.client.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<DeviceIdProvider> deviceIdProvider;

  private final Provider<DeviceFingerprintProvider> fingerprintProvider;

  public AuthRepository_Factory(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<DeviceIdProvider> deviceIdProvider,
      Provider<DeviceFingerprintProvider> fingerprintProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.deviceIdProvider = deviceIdProvider;
    this.fingerprintProvider = fingerprintProvider;
  }

  @Override
  public AuthRepository get() {
    // Providers are resolved on each get(), not in the constructor, so no dependency is created
    // until a repository is actually requested.
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), deviceIdProvider.get(), fingerprintProvider.get());
  }

  public static AuthRepository_Factory create(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<DeviceIdProvider> deviceIdProvider,
      Provider<DeviceFingerprintProvider> fingerprintProvider) {
    return new AuthRepository_Factory(apiProvider, tokenStoreProvider, deviceIdProvider, fingerprintProvider);
  }

  /**
   * Static entry point for callers that already hold the four dependencies and want a repository
   * without a factory instance.
   */
  public static AuthRepository newInstance(ClientApi api, TokenStore tokenStore,
      DeviceIdProvider deviceIdProvider, DeviceFingerprintProvider fingerprintProvider) {
    return new AuthRepository(api, tokenStore, deviceIdProvider, fingerprintProvider);
  }
}
