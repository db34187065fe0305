/*
 * Exposes DeviceAddonViewModel's key-set marker as a Dagger Factory. get() boxes
 * KeyModule.provide()'s true, and create() always returns the same instance.
 */
package com.torvaren.client.feature.subscription;

import dagger.internal.Factory;

public final class DeviceAddonViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DeviceAddonViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DeviceAddonViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building the singleton until create() first touches it.
   */
  private static final class InstanceHolder {
    private static final DeviceAddonViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DeviceAddonViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
