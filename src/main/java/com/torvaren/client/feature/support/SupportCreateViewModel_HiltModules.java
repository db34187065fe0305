/*
 * Makes SupportCreateViewModel available through Hilt's view-model lookup using two Dagger
 * modules. BindsModule contributes the injected instance to the HiltViewModelMap under its class
 * key. KeyModule registers that same key in the key set.
 */
package com.torvaren.client.feature.support;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class SupportCreateViewModel_HiltModules {
  private SupportCreateViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SupportCreateViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SupportCreateViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SupportCreateViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key matters here, and true serves as a fixed marker value.
      return true;
    }
  }
}
