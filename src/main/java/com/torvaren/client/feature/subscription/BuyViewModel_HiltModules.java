/*
 * Registers BuyViewModel with Hilt's view-model lookup through two Dagger modules keyed by the
 * same class. BindsModule puts the injected instance into the HiltViewModelMap multibinding.
 * KeyModule adds the class to the matching key set.
 */
package com.torvaren.client.feature.subscription;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class BuyViewModel_HiltModules {
  private BuyViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BuyViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(BuyViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BuyViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value itself is only a marker; what matters is that the class key is in the key set.
      return true;
    }
  }
}
