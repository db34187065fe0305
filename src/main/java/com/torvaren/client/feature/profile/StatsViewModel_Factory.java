/*
 * Supplies StatsViewModel instances: create() wraps the API provider, and each get() resolves it
 * and builds a new ViewModel through newInstance.
 */
package com.torvaren.client.feature.profile;

import com.torvaren.client.core.network.ClientApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StatsViewModel_Factory implements Factory<StatsViewModel> {
  private final Provider<ClientApi> apiProvider;

  public StatsViewModel_Factory(Provider<ClientApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public StatsViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static StatsViewModel_Factory create(Provider<ClientApi> apiProvider) {
    // Returns a new factory on every call rather than a shared one.
    return new StatsViewModel_Factory(apiProvider);
  }

  public static StatsViewModel newInstance(ClientApi api) {
    return new StatsViewModel(api);
  }
}
