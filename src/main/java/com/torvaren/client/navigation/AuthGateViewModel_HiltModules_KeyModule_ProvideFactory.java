/*
 * Wraps KeyModule's marker for AuthGateViewModel as a Dagger Factory. get() and provide() forward
 * to KeyModule.provide(), and create() returns one shared instance.
 */
package com.torvaren.client.navigation;

import dagger.internal.Factory;

public final class AuthGateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AuthGateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AuthGateViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder builds INSTANCE once, when create() first loads this class.
   */
  private static final class InstanceHolder {
    private static final AuthGateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AuthGateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
