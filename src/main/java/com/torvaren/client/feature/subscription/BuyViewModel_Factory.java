/*
 * Builds BuyViewModel objects for Dagger. The constructor or create() stores three providers. Each
 * get() then pulls a ClientApi, a TokenStore and a Context from them and hands them to
 * newInstance, which calls the view model constructor. Callers that already hold the three objects
 * can call newInstance directly and skip the providers.
 */
package com.torvaren.client.feature.subscription;

import android.content.Context;

import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BuyViewModel_Factory implements Factory<BuyViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<Context> contextProvider;

  public BuyViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public BuyViewModel get() {
    // Nothing is cached, so every call reads all three providers and returns a new view model.
    // Whether the dependencies are shared between view models depends on their own bindings.
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), contextProvider.get());
  }

  public static BuyViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<Context> contextProvider) {
    return new BuyViewModel_Factory(apiProvider, tokenStoreProvider, contextProvider);
  }

  public static BuyViewModel newInstance(ClientApi api, TokenStore tokenStore, Context context) {
    return new BuyViewModel(api, tokenStore, context);
  }
}
