/*
 * Registers SupportChatViewModel with Hilt's view-model lookup through two Dagger modules.
 * BindsModule puts the injected instance into the HiltViewModelMap, keyed by its class. KeyModule
 * adds the same class key to the key set.
 */
package com.torvaren.client.feature.support;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class SupportChatViewModel_HiltModules {
  private SupportChatViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SupportChatViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SupportChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SupportChatViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The true value is only a marker. The class key is what Hilt collects into the key set.
      return true;
    }
  }
}
