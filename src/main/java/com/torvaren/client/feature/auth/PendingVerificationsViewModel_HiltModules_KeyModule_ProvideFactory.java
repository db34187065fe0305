/*
 * Exposes PendingVerificationsViewModel_HiltModules.KeyModule.provide() as a Factory<Boolean>.
 * create() returns one shared instance, and get() returns the constant result boxed as a Boolean.
 */
package com.torvaren.client.feature.auth;

import dagger.internal.Factory;

public final class PendingVerificationsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PendingVerificationsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PendingVerificationsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on the first create() call, which is when the single instance
   * is built.
   */
  private static final class InstanceHolder {
    private static final PendingVerificationsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PendingVerificationsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
