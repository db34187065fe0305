/*
 * Builds OfflineCache objects for Dagger from a Context resolved on each get; the network
 * package's OfflineResponseInterceptor factory consumes an OfflineCache.
 */
package com.torvaren.client.core.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OfflineCache_Factory implements Factory<OfflineCache> {
  private final Provider<Context> contextProvider;

  public OfflineCache_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OfflineCache get() {
    return newInstance(contextProvider.get());
  }

  public static OfflineCache_Factory create(Provider<Context> contextProvider) {
    return new OfflineCache_Factory(contextProvider);
  }

  /**
   * Constructs the cache directly from a given Context.
   */
  public static OfflineCache newInstance(Context context) {
    return new OfflineCache(context);
  }
}
