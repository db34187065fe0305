/*
 * Provides KeyModule's marker for SupportListViewModel as a Dagger Factory. get() and provide()
 * delegate to KeyModule.provide(), and create() hands out a single shared instance.
 */
package com.torvaren.client.feature.support;

import dagger.internal.Factory;

public final class SupportListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SupportListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SupportListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is created lazily on the first create() call, once, through class initialization.
   */
  private static final class InstanceHolder {
    private static final SupportListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SupportListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
