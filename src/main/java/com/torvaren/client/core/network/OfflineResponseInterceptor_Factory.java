/*
 * Builds OfflineResponseInterceptor objects for Dagger, resolving the storage package's
 * OfflineCache on each get and passing it to the constructor; this is where the network layer
 * picks up a dependency on storage.
 */
package com.torvaren.client.core.network;

import com.torvaren.client.core.storage.OfflineCache;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OfflineResponseInterceptor_Factory implements Factory<OfflineResponseInterceptor> {
  private final Provider<OfflineCache> cacheProvider;

  public OfflineResponseInterceptor_Factory(Provider<OfflineCache> cacheProvider) {
    this.cacheProvider = cacheProvider;
  }

  @Override
  public OfflineResponseInterceptor get() {
    return newInstance(cacheProvider.get());
  }

  public static OfflineResponseInterceptor_Factory create(Provider<OfflineCache> cacheProvider) {
    return new OfflineResponseInterceptor_Factory(cacheProvider);
  }

  /**
   * Direct constructor route for callers already holding an OfflineCache.
   */
  public static OfflineResponseInterceptor newInstance(OfflineCache cache) {
    return new OfflineResponseInterceptor(cache);
  }
}
