/*
 * Builds EncryptedRoomFactory objects for Dagger; unlike the Context-based storage factories, its
 * only dependency is a DbPassphraseProvider, which get resolves and hands to the constructor.
 */
package com.torvaren.client.core.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EncryptedRoomFactory_Factory implements Factory<EncryptedRoomFactory> {
  private final Provider<DbPassphraseProvider> passphraseProvider;

  public EncryptedRoomFactory_Factory(Provider<DbPassphraseProvider> passphraseProvider) {
    this.passphraseProvider = passphraseProvider;
  }

  @Override
  public EncryptedRoomFactory get() {
    return newInstance(passphraseProvider.get());
  }

  public static EncryptedRoomFactory_Factory create(
      Provider<DbPassphraseProvider> passphraseProvider) {
    return new EncryptedRoomFactory_Factory(passphraseProvider);
  }

  /**
   * Direct construction route for callers that already hold a DbPassphraseProvider.
   */
  public static EncryptedRoomFactory newInstance(DbPassphraseProvider passphraseProvider) {
    return new EncryptedRoomFactory(passphraseProvider);
  }
}
