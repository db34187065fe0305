/*
 * Supplies PerAppViewModel instances to Dagger from a Context, a PerAppStore and a
 * SettingsRepository provider; create() wraps the three providers, and each get() resolves all of
 * them at call time before newInstance calls the constructor.
 */
package com.torvaren.client.feature.settings.perapp;

import android.content.Context;

import com.torvaren.client.core.storage.PerAppStore;
import com.torvaren.client.core.storage.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PerAppViewModel_Factory implements Factory<PerAppViewModel> {
  /**
   * Held as providers, so none of the three is resolved until get() runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<PerAppStore> storeProvider;

  private final Provider<SettingsRepository> settingsRepoProvider;

  public PerAppViewModel_Factory(Provider<Context> contextProvider,
      Provider<PerAppStore> storeProvider,
      Provider<SettingsRepository> settingsRepoProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.settingsRepoProvider = settingsRepoProvider;
  }

  @Override
  public PerAppViewModel get() {
    // Arguments are evaluated left to right, so the context provider is asked first and a failure
    // there skips the other two.
    return newInstance(contextProvider.get(), storeProvider.get(), settingsRepoProvider.get());
  }

  public static PerAppViewModel_Factory create(Provider<Context> contextProvider,
      Provider<PerAppStore> storeProvider,
      Provider<SettingsRepository> settingsRepoProvider) {
    // Every call builds a new factory.
    return new PerAppViewModel_Factory(contextProvider, storeProvider, settingsRepoProvider);
  }

  public static PerAppViewModel newInstance(Context context, PerAppStore store,
      SettingsRepository settingsRepo) {
    return new PerAppViewModel(context, store, settingsRepo);
  }
}
