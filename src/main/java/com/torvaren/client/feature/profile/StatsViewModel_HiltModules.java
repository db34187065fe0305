/*
 * Registers StatsViewModel with Hilt's ViewModel multibindings: BindsModule binds it into the
 * ViewModel map, and KeyModule contributes the same class key to the key set.
 */
package com.torvaren.client.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class StatsViewModel_HiltModules {
  private StatsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StatsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StatsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StatsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // No data travels in the value, which is always true.
      return true;
    }
  }
}
