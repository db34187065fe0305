/*
 * Supplies PromotionsViewModel instances to Dagger: get() resolves the API and base URL providers
 * at call time and passes them to newInstance, which invokes the constructor.
 */
package com.torvaren.client.feature.profile;

import com.torvaren.client.core.network.BaseUrlProvider;
import com.torvaren.client.core.network.ClientApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PromotionsViewModel_Factory implements Factory<PromotionsViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<BaseUrlProvider> baseUrlProvider;

  public PromotionsViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<BaseUrlProvider> baseUrlProvider) {
    this.apiProvider = apiProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public PromotionsViewModel get() {
    // The API provider is asked before the base URL provider, and every call builds a separate
    // ViewModel.
    return newInstance(apiProvider.get(), baseUrlProvider.get());
  }

  public static PromotionsViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<BaseUrlProvider> baseUrlProvider) {
    // A new factory per call, holding just the two providers.
    return new PromotionsViewModel_Factory(apiProvider, baseUrlProvider);
  }

  public static PromotionsViewModel newInstance(ClientApi api, BaseUrlProvider baseUrlProvider) {
    return new PromotionsViewModel(api, baseUrlProvider);
  }
}
