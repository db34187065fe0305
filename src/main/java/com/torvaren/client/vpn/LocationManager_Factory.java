/*
 * Builds a LocationManager from a SettingsRepository that it obtains through the stored provider
 * each time get runs, which gives a new manager on every call. The create method only wraps the
 * provider, and newInstance is the direct constructor call that get delegates to.
 */
package com.torvaren.client.vpn;

import com.torvaren.client.core.storage.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocationManager_Factory implements Factory<LocationManager> {
  private final Provider<SettingsRepository> settingsRepoProvider;

  public LocationManager_Factory(Provider<SettingsRepository> settingsRepoProvider) {
    this.settingsRepoProvider = settingsRepoProvider;
  }

  @Override
  public LocationManager get() {
    return newInstance(settingsRepoProvider.get());
  }

  public static LocationManager_Factory create(
      Provider<SettingsRepository> settingsRepoProvider) {
    return new LocationManager_Factory(settingsRepoProvider);
  }

  public static LocationManager newInstance(SettingsRepository settingsRepo) {
    return new LocationManager(settingsRepo);
  }
}
