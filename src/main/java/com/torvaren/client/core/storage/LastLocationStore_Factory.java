/*
 * Builds LastLocationStore objects for Dagger, resolving an Android Context on each get and
 * passing it to the store's constructor through newInstance.
 */
package com.torvaren.client.core.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LastLocationStore_Factory implements Factory<LastLocationStore> {
  private final Provider<Context> contextProvider;

  public LastLocationStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LastLocationStore get() {
    return newInstance(contextProvider.get());
  }

  public static LastLocationStore_Factory create(Provider<Context> contextProvider) {
    return new LastLocationStore_Factory(contextProvider);
  }

  /**
   * Static path for callers that already have a Context and want a store without going through a
   * provider.
   */
  public static LastLocationStore newInstance(Context context) {
    return new LastLocationStore(context);
  }
}
