/*
 * Makes LocationsViewModel reachable through Hilt's ViewModel lookup with two Dagger modules.
 * BindsModule binds the injected LocationsViewModel as a ViewModel in a map keyed by its class.
 * KeyModule puts that same class key into a key set with the constant value true. The private
 * constructors keep the holder and the modules from being instantiated.
 */
package com.torvaren.client.feature.locations;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class LocationsViewModel_HiltModules {
  private LocationsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LocationsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LocationsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LocationsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
