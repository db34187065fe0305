/*
 * Supplies BuyViewModel's key-set marker as a Dagger Factory. get() boxes the true returned by
 * KeyModule.provide(), and create() returns one shared instance.
 */
package com.torvaren.client.feature.subscription;

import dagger.internal.Factory;

public final class BuyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BuyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BuyViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization of this holder builds the singleton once, on the first call to create().
   */
  private static final class InstanceHolder {
    private static final BuyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BuyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
