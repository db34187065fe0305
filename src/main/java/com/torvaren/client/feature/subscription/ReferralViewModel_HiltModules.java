/*
 * Registers ReferralViewModel with Hilt's view-model lookup. BindsModule maps the class key to the
 * injected instance in the HiltViewModelMap multibinding. KeyModule adds the same key to the key
 * set.
 */
package com.torvaren.client.feature.subscription;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class ReferralViewModel_HiltModules {
  private ReferralViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReferralViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ReferralViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReferralViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Returning true only marks the key as present; the value is not otherwise used.
      return true;
    }
  }
}
