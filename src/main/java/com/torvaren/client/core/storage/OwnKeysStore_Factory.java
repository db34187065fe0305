/*
 * Builds OwnKeysStore objects for Dagger, resolving a Context from its provider each time get runs
 * and constructing a new store.
 */
package com.torvaren.client.core.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnKeysStore_Factory implements Factory<OwnKeysStore> {
  private final Provider<Context> contextProvider;

  public OwnKeysStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OwnKeysStore get() {
    return newInstance(contextProvider.get());
  }

  public static OwnKeysStore_Factory create(Provider<Context> contextProvider) {
    return new OwnKeysStore_Factory(contextProvider);
  }

  /**
   * Direct route from a Context to a new store.
   */
  public static OwnKeysStore newInstance(Context context) {
    return new OwnKeysStore(context);
  }
}
