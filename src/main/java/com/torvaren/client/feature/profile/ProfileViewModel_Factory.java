/*
 * Supplies ProfileViewModel instances to Dagger from four providers: create() wraps the providers
 * in a factory, each get() pulls a current value from every provider and hands them to
 * newInstance, and newInstance runs the constructor and can also be called directly with ready
 * dependencies.
 */
package com.torvaren.client.feature.profile;

import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.AvatarStore;
import com.torvaren.client.core.storage.DeviceFingerprintProvider;
import com.torvaren.client.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * The providers are kept unresolved, so no dependency is obtained until get() runs.
   */
  private final Provider<ClientApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<DeviceFingerprintProvider> fingerprintProvider;

  private final Provider<AvatarStore> avatarStoreProvider;

  public ProfileViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<DeviceFingerprintProvider> fingerprintProvider,
      Provider<AvatarStore> avatarStoreProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.fingerprintProvider = fingerprintProvider;
    this.avatarStoreProvider = avatarStoreProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Java evaluates arguments left to right, so the providers are asked in the order API, token
    // store, fingerprint, avatar store, and one that throws stops the later ones from being asked;
    // each call yields a new ViewModel.
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), fingerprintProvider.get(), avatarStoreProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<DeviceFingerprintProvider> fingerprintProvider,
      Provider<AvatarStore> avatarStoreProvider) {
    // Each call returns a new factory that holds only the four providers.
    return new ProfileViewModel_Factory(apiProvider, tokenStoreProvider, fingerprintProvider, avatarStoreProvider);
  }

  public static ProfileViewModel newInstance(ClientApi api, TokenStore tokenStore,
      DeviceFingerprintProvider fingerprint, AvatarStore avatarStore) {
    return new ProfileViewModel(api, tokenStore, fingerprint, avatarStore);
  }
}
