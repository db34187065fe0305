/*
 * Exposes KeyModule's marker for SupportCreateViewModel as a Dagger Factory. get() and provide()
 * both forward to KeyModule.provide(), and create() always returns the same instance.
 */
package com.torvaren.client.feature.support;

import dagger.internal.Factory;

public final class SupportCreateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SupportCreateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SupportCreateViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder delays creating INSTANCE until create() is first called, and class initialization
   * runs that creation once.
   */
  private static final class InstanceHolder {
    private static final SupportCreateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SupportCreateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
