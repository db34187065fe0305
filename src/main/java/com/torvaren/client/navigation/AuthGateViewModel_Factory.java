/*
 * Builds AuthGateViewModel objects for Dagger from a TokenStore provider. get() reads the token
 * store and passes it to newInstance, which calls the constructor, so each get() call yields a new
 * view model.
 */
package com.torvaren.client.navigation;

import com.torvaren.client.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthGateViewModel_Factory implements Factory<AuthGateViewModel> {
  private final Provider<TokenStore> tokenStoreProvider;

  public AuthGateViewModel_Factory(Provider<TokenStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public AuthGateViewModel get() {
    // The provider is read on every call, so a scoped or unscoped TokenStore binding decides
    // whether instances share one store.
    return newInstance(tokenStoreProvider.get());
  }

  public static AuthGateViewModel_Factory create(Provider<TokenStore> tokenStoreProvider) {
    return new AuthGateViewModel_Factory(tokenStoreProvider);
  }

  public static AuthGateViewModel newInstance(TokenStore tokenStore) {
    return new AuthGateViewModel(tokenStore);
  }
}
