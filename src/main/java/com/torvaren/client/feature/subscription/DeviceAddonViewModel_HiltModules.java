/*
 * Registers DeviceAddonViewModel with Hilt's view-model lookup. BindsModule maps the class key to
 * the injected instance in the HiltViewModelMap multibinding. KeyModule adds the same class key to
 * the key set.
 */
package com.torvaren.client.feature.subscription;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class DeviceAddonViewModel_HiltModules {
  private DeviceAddonViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DeviceAddonViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(DeviceAddonViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DeviceAddonViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence in the set matters; the true value carries no other meaning.
      return true;
    }
  }
}
