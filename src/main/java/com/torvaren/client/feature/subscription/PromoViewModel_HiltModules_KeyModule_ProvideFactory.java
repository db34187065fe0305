/*
 * Provides PromoViewModel's key-set marker as a Dagger Factory. get() boxes the true from
 * KeyModule.provide(), and create() hands out a single shared instance.
 */
package com.torvaren.client.feature.subscription;

import dagger.internal.Factory;

public final class PromoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PromoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PromoViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization builds this singleton lazily, the first time create() is called.
   */
  private static final class InstanceHolder {
    private static final PromoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PromoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
