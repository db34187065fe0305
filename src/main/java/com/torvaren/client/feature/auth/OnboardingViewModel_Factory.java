/*
 * Builds OnboardingViewModel objects from three providers: the API client, the onboarding store
 * and the base-URL provider. get() resolves all three at call time and forwards them to
 * newInstance, which calls the constructor in that same order; create() only wraps the providers.
 */
package com.torvaren.client.feature.auth;

import com.torvaren.client.core.network.BaseUrlProvider;
import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.OnboardingStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<OnboardingStore> storeProvider;

  private final Provider<BaseUrlProvider> baseUrlProvider;

  public OnboardingViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<OnboardingStore> storeProvider, Provider<BaseUrlProvider> baseUrlProvider) {
    this.apiProvider = apiProvider;
    this.storeProvider = storeProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // Fresh values are requested from the providers on every call. Whether the view model shares
    // its store or API client with other objects therefore depends on how those providers are
    // scoped.
    return newInstance(apiProvider.get(), storeProvider.get(), baseUrlProvider.get());
  }

  public static OnboardingViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<OnboardingStore> storeProvider, Provider<BaseUrlProvider> baseUrlProvider) {
    return new OnboardingViewModel_Factory(apiProvider, storeProvider, baseUrlProvider);
  }

  public static OnboardingViewModel newInstance(ClientApi api, OnboardingStore store,
      BaseUrlProvider baseUrl) {
    return new OnboardingViewModel(api, store, baseUrl);
  }
}
