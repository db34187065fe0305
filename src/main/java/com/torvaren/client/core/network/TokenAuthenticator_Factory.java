/*
 * Builds TokenAuthenticator objects for Dagger from three dependencies: the storage package's
 * TokenStore, a kotlinx Json instance and the BaseUrlProvider. Each get resolves all three
 * providers and constructs a new authenticator; the same Json and BaseUrlProvider types also feed
 * the Retrofit factory.
 */
package com.torvaren.client.core.network;

import com.torvaren.client.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class TokenAuthenticator_Factory implements Factory<TokenAuthenticator> {
  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<BaseUrlProvider> baseUrlProvider;

  public TokenAuthenticator_Factory(Provider<TokenStore> tokenStoreProvider,
      Provider<Json> jsonProvider, Provider<BaseUrlProvider> baseUrlProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
    this.jsonProvider = jsonProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public TokenAuthenticator get() {
    // Each call yields a new TokenAuthenticator; whether its three dependencies are shared depends
    // on how the providers are scoped.
    return newInstance(tokenStoreProvider.get(), jsonProvider.get(), baseUrlProvider.get());
  }

  public static TokenAuthenticator_Factory create(Provider<TokenStore> tokenStoreProvider,
      Provider<Json> jsonProvider, Provider<BaseUrlProvider> baseUrlProvider) {
    return new TokenAuthenticator_Factory(tokenStoreProvider, jsonProvider, baseUrlProvider);
  }

  public static TokenAuthenticator newInstance(TokenStore tokenStore, Json json,
      BaseUrlProvider baseUrlProvider) {
    return new TokenAuthenticator(tokenStore, json, baseUrlProvider);
  }
}
