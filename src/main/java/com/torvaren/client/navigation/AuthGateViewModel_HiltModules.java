/*
 * Registers AuthGateViewModel with Hilt's view-model lookup via two Dagger modules. BindsModule
 * contributes the injected instance to the HiltViewModelMap under its class key. KeyModule records
 * that same key in the key set.
 */
package com.torvaren.client.navigation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class AuthGateViewModel_HiltModules {
  private AuthGateViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AuthGateViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AuthGateViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AuthGateViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The true value is a marker only, and Hilt uses the class key.
      return true;
    }
  }
}
