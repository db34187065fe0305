/*
 * Wraps TrialNoticeViewModel_HiltModules.KeyModule.provide() in a stateless Factory<Boolean>.
 * create() hands back the single instance held by InstanceHolder, and get() returns the boxed
 * constant.
 */
package com.torvaren.client.feature.auth;

import dagger.internal.Factory;

public final class TrialNoticeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TrialNoticeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Static form for callers that need the primitive value without a factory instance.
   */
  public static boolean provide() {
    return TrialNoticeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final TrialNoticeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TrialNoticeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
