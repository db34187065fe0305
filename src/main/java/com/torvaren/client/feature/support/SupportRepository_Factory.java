/*
 * Builds SupportRepository objects for Dagger from a ClientApi provider. get() asks the provider
 * for an API client and passes it to newInstance, which calls the constructor, so every get() call
 * creates a new repository.
 */
package com.torvaren.client.feature.support;

import com.torvaren.client.core.network.ClientApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SupportRepository_Factory implements Factory<SupportRepository> {
  private final Provider<ClientApi> apiProvider;

  public SupportRepository_Factory(Provider<ClientApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public SupportRepository get() {
    return newInstance(apiProvider.get());
  }

  public static SupportRepository_Factory create(Provider<ClientApi> apiProvider) {
    return new SupportRepository_Factory(apiProvider);
  }

  /**
   * Callers that already hold a ClientApi can construct the repository directly through this,
   * without a provider.
   */
  public static SupportRepository newInstance(ClientApi api) {
    return new SupportRepository(api);
  }
}
