/*
 * Builds DbPassphraseProvider objects for Dagger from a Context resolved on each get; the
 * EncryptedRoomFactory factory in this package takes a DbPassphraseProvider as its sole
 * dependency.
 */
package com.torvaren.client.core.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DbPassphraseProvider_Factory implements Factory<DbPassphraseProvider> {
  private final Provider<Context> contextProvider;

  public DbPassphraseProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DbPassphraseProvider get() {
    return newInstance(contextProvider.get());
  }

  public static DbPassphraseProvider_Factory create(Provider<Context> contextProvider) {
    return new DbPassphraseProvider_Factory(contextProvider);
  }

  /**
   * Bypasses the provider when a Context is already available.
   */
  public static DbPassphraseProvider newInstance(Context context) {
    return new DbPassphraseProvider(context);
  }
}
