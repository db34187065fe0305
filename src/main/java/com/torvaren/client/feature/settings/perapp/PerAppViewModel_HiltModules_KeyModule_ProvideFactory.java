/*
 * Exposes KeyModule.provide() as a Dagger Factory<Boolean>, with create() returning one shared
 * instance.
 */
package com.torvaren.client.feature.settings.perapp;

import dagger.internal.Factory;

public final class PerAppViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PerAppViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PerAppViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * InstanceHolder is initialized by the JVM on the first create() call, so this instance is
     * made lazily and once.
     */
    private static final PerAppViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PerAppViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
