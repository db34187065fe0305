/*
 * Builds TrialNoticeViewModel objects from providers of the API client and the token store. get()
 * resolves both at call time and passes them to newInstance, which invokes the constructor with
 * the same arguments.
 */
package com.torvaren.client.feature.auth;

import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrialNoticeViewModel_Factory implements Factory<TrialNoticeViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public TrialNoticeViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public TrialNoticeViewModel get() {
    // No caching happens here, so each get() yields a separate view model instance.
    return newInstance(apiProvider.get(), tokenStoreProvider.get());
  }

  public static TrialNoticeViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new TrialNoticeViewModel_Factory(apiProvider, tokenStoreProvider);
  }

  public static TrialNoticeViewModel newInstance(ClientApi api, TokenStore tokenStore) {
    return new TrialNoticeViewModel(api, tokenStore);
  }
}
