/*
 * Wraps OwnKeysViewModel's key-set entry in a Dagger Factory of Boolean. get() boxes the result of
 * provide(), which forwards to KeyModule.provide() and so yields true.
 */
package com.torvaren.client.feature.ownkeys;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class OwnKeysViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OwnKeysViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OwnKeysViewModel_HiltModules.KeyModule.provide();
  }

  // Created only when create() is first called; JVM class initialization makes this single
  // stateless instance exist exactly once.
  private static final class InstanceHolder {
    private static final OwnKeysViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OwnKeysViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
