/*
 * Exposes LocationsViewModel's key-set entry as a Dagger Factory of Boolean. get() boxes the
 * result of provide(), which forwards to KeyModule.provide() and so returns true.
 */
package com.torvaren.client.feature.locations;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LocationsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LocationsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LocationsViewModel_HiltModules.KeyModule.provide();
  }

  // Loaded only when create() first runs; JVM class initialization creates the single stateless
  // instance exactly once.
  private static final class InstanceHolder {
    private static final LocationsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LocationsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
