/*
 * Lists SupportListViewModel in Hilt's view-model lookup using two Dagger modules. BindsModule
 * adds the injected instance to the HiltViewModelMap keyed by its class. KeyModule puts the same
 * class key into the key set.
 */
package com.torvaren.client.feature.support;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class SupportListViewModel_HiltModules {
  private SupportListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SupportListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SupportListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SupportListViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The constant true is a marker, and the class key carries the meaning.
      return true;
    }
  }
}
