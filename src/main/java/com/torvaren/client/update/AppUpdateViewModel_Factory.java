/*
 * Builds an AppUpdateViewModel from a ClientApi and a Context that it takes from the two stored
 * providers each time get runs, so every call yields a new view model. The create method only
 * wraps the providers in a factory. The get method delegates to newInstance, which is the plain
 * constructor call.
 */
package com.torvaren.client.update;

import android.content.Context;

import com.torvaren.client.core.network.ClientApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppUpdateViewModel_Factory implements Factory<AppUpdateViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<Context> contextProvider;

  public AppUpdateViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppUpdateViewModel get() {
    // The providers are read at call time rather than when the factory is built, so each view
    // model gets whatever instances the providers supply at that moment.
    return newInstance(apiProvider.get(), contextProvider.get());
  }

  public static AppUpdateViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<Context> contextProvider) {
    return new AppUpdateViewModel_Factory(apiProvider, contextProvider);
  }

  public static AppUpdateViewModel newInstance(ClientApi api, Context context) {
    return new AppUpdateViewModel(api, context);
  }
}
