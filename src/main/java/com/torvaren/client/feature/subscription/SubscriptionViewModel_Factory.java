/*
 * Builds SubscriptionViewModel objects from a single stored ClientApi provider. Each get() fetches
 * an api and passes it to newInstance, which calls the constructor.
 */
package com.torvaren.client.feature.subscription;

import com.torvaren.client.core.network.ClientApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubscriptionViewModel_Factory implements Factory<SubscriptionViewModel> {
  private final Provider<ClientApi> apiProvider;

  public SubscriptionViewModel_Factory(Provider<ClientApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public SubscriptionViewModel get() {
    // Every call creates a new view model; this factory caches nothing.
    return newInstance(apiProvider.get());
  }

  public static SubscriptionViewModel_Factory create(Provider<ClientApi> apiProvider) {
    return new SubscriptionViewModel_Factory(apiProvider);
  }

  public static SubscriptionViewModel newInstance(ClientApi api) {
    return new SubscriptionViewModel(api);
  }
}
