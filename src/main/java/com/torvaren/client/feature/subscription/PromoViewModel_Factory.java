/*
 * Builds PromoViewModel objects for Dagger from three stored providers: ClientApi,
 * DeviceFingerprintProvider and TokenStore. Each get() reads them in that order and forwards them
 * to newInstance, which calls the view model constructor with the same argument order. Code that
 * already holds the three objects can call newInstance directly.
 */
package com.torvaren.client.feature.subscription;

import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.DeviceFingerprintProvider;
import com.torvaren.client.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PromoViewModel_Factory implements Factory<PromoViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<DeviceFingerprintProvider> fingerprintProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public PromoViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<DeviceFingerprintProvider> fingerprintProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.apiProvider = apiProvider;
    this.fingerprintProvider = fingerprintProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public PromoViewModel get() {
    // Each call builds a new PromoViewModel. The three parameter types differ, so passing the
    // providers in a different order would fail to compile instead of mixing up dependencies.
    return newInstance(apiProvider.get(), fingerprintProvider.get(), tokenStoreProvider.get());
  }

  public static PromoViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<DeviceFingerprintProvider> fingerprintProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new PromoViewModel_Factory(apiProvider, fingerprintProvider, tokenStoreProvider);
  }

  public static PromoViewModel newInstance(ClientApi api,
      DeviceFingerprintProvider fingerprintProvider, TokenStore tokenStore) {
    return new PromoViewModel(api, fingerprintProvider, tokenStore);
  }
}
