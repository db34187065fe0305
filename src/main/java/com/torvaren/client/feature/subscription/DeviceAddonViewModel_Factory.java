/*
 * Builds DeviceAddonViewModel objects for Dagger from three stored providers: ClientApi,
 * SavedStateHandle and Context. Each get() reads all three and passes them to newInstance, which
 * calls the constructor in that same order. create() does the same wiring as the constructor.
 */
package com.torvaren.client.feature.subscription;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.torvaren.client.core.network.ClientApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceAddonViewModel_Factory implements Factory<DeviceAddonViewModel> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<Context> contextProvider;

  public DeviceAddonViewModel_Factory(Provider<ClientApi> apiProvider,
      Provider<SavedStateHandle> savedStateProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.savedStateProvider = savedStateProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceAddonViewModel get() {
    // A SavedStateHandle is requested on every call, so each view model gets whatever handle the
    // binding supplies at that moment, not one kept in this factory.
    return newInstance(apiProvider.get(), savedStateProvider.get(), contextProvider.get());
  }

  public static DeviceAddonViewModel_Factory create(Provider<ClientApi> apiProvider,
      Provider<SavedStateHandle> savedStateProvider, Provider<Context> contextProvider) {
    return new DeviceAddonViewModel_Factory(apiProvider, savedStateProvider, contextProvider);
  }

  public static DeviceAddonViewModel newInstance(ClientApi api, SavedStateHandle savedState,
      Context context) {
    return new DeviceAddonViewModel(api, savedState, context);
  }
}
