/*
 * Enrolls PerAppViewModel in Hilt's ViewModel multibindings: BindsModule maps its class key to the
 * ViewModel, and KeyModule adds that same key to the key set so both entries line up.
 */
package com.torvaren.client.feature.settings.perapp;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class PerAppViewModel_HiltModules {
  private PerAppViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PerAppViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PerAppViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PerAppViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Always true; the boolean itself carries nothing.
      return true;
    }
  }
}
