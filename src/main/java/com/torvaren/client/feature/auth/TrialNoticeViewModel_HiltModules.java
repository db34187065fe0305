/*
 * Registers TrialNoticeViewModel with Hilt's view-model map. BindsModule binds the injected
 * instance into the map under its class key, and KeyModule contributes that same class key, with
 * the value true, to the key set.
 */
package com.torvaren.client.feature.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class TrialNoticeViewModel_HiltModules {
  private TrialNoticeViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TrialNoticeViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TrialNoticeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TrialNoticeViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The constant carries no information; the presence of the key is what counts.
      return true;
    }
  }
}
