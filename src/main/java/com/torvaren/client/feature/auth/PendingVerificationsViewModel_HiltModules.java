/*
 * Registers PendingVerificationsViewModel with Hilt's view-model map through two Dagger modules
 * keyed by the same class. BindsModule binds the injected instance as a ViewModel entry, and
 * KeyModule adds the class to the key set.
 */
package com.torvaren.client.feature.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class PendingVerificationsViewModel_HiltModules {
  private PendingVerificationsViewModel_HiltModules() {
  }

  /**
   * The class is abstract and its constructor is private, so the module holds only the binding
   * declaration and is never instantiated.
   */
  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PendingVerificationsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PendingVerificationsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PendingVerificationsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
