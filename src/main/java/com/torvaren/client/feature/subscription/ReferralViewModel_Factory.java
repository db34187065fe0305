/*
 * Builds ReferralViewModel objects from two stored providers, ClientApi and ReferralNotifier. Each
 * get() reads both and passes them to newInstance, which calls the constructor. The notifier is
 * requested through its ReferralNotifier type, so the concrete notifier is whatever the graph
 * binds to that type.
 */
package com.torvaren.client.feature.subscription;

import com.torvaren.client.core.network.ClientApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReferralViewModel_Factory implements Factory<ReferralViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<ReferralNotifier> notifierProvider;

  public ReferralViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<ReferralNotifier> notifierProvider) {
    this.apiProvider = apiProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public ReferralViewModel get() {
    // Both providers are read on every call, so each view model is built fresh.
    return newInstance(apiProvider.get(), notifierProvider.get());
  }

  public static ReferralViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<ReferralNotifier> notifierProvider) {
    return new ReferralViewModel_Factory(apiProvider, notifierProvider);
  }

  public static ReferralViewModel newInstance(ClientApi api, ReferralNotifier notifier) {
    return new ReferralViewModel(api, notifier);
  }
}
