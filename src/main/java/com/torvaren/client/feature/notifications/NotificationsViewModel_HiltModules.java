/*
 * Registers NotificationsViewModel with Hilt's ViewModel lookup through two Dagger modules.
 * BindsModule binds the injected NotificationsViewModel as a ViewModel under its class key in a
 * map. KeyModule adds the same class key to a key set, always with the value true. The outer class
 * has a private constructor and only serves to group both modules.
 */
package com.torvaren.client.feature.notifications;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class NotificationsViewModel_HiltModules {
  private NotificationsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NotificationsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NotificationsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NotificationsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
