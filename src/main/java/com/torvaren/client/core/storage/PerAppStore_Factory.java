/*
 * Builds PerAppStore objects for Dagger, pulling a Context from the provider on every get and
 * passing it to the constructor.
 */
package com.torvaren.client.core.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PerAppStore_Factory implements Factory<PerAppStore> {
  private final Provider<Context> contextProvider;

  public PerAppStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PerAppStore get() {
    return newInstance(contextProvider.get());
  }

  public static PerAppStore_Factory create(Provider<Context> contextProvider) {
    return new PerAppStore_Factory(contextProvider);
  }

  /**
   * Creates a store straight from a given Context, skipping the provider.
   */
  public static PerAppStore newInstance(Context context) {
    return new PerAppStore(context);
  }
}
