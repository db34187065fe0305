/*
 * Builds AvatarStore objects for Dagger, resolving an Android Context from the provider on every
 * get and constructing a new store with it.
 */
package com.torvaren.client.core.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AvatarStore_Factory implements Factory<AvatarStore> {
  private final Provider<Context> contextProvider;

  public AvatarStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AvatarStore get() {
    return newInstance(contextProvider.get());
  }

  public static AvatarStore_Factory create(Provider<Context> contextProvider) {
    return new AvatarStore_Factory(contextProvider);
  }

  /**
   * Lets callers construct the store directly from a Context without a provider.
   */
  public static AvatarStore newInstance(Context context) {
    return new AvatarStore(context);
  }
}
