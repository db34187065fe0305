/*
 * Adds OwnKeysViewModel to Hilt's ViewModel lookup through two Dagger modules. BindsModule binds
 * the injected OwnKeysViewModel as a ViewModel under its class key. KeyModule records the same
 * class key in a key set with the fixed value true. Private constructors block instantiation of
 * the holder class and of both modules.
 */
package com.torvaren.client.feature.ownkeys;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class OwnKeysViewModel_HiltModules {
  private OwnKeysViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OwnKeysViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(OwnKeysViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OwnKeysViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
