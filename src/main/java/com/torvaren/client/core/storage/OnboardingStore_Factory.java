/*
 * Builds OnboardingStore objects for Dagger; get resolves a Context from the held provider and
 * newInstance constructs a new store with it.
 */
package com.torvaren.client.core.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OnboardingStore_Factory implements Factory<OnboardingStore> {
  private final Provider<Context> contextProvider;

  public OnboardingStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OnboardingStore get() {
    return newInstance(contextProvider.get());
  }

  public static OnboardingStore_Factory create(Provider<Context> contextProvider) {
    return new OnboardingStore_Factory(contextProvider);
  }

  /**
   * Callable without a factory when a Context is already at hand.
   */
  public static OnboardingStore newInstance(Context context) {
    return new OnboardingStore(context);
  }
}
