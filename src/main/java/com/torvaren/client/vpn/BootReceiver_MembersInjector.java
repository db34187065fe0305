/*
 * Fills the settingsRepo and controller fields of a BootReceiver that already exists, and takes
 * one value from each stored provider on every injectMembers call. Each static inject method
 * writes a single field directly, so these fields must be visible within the package. Callers can
 * also use the static methods on their own to set one field at a time.
 */
package com.torvaren.client.vpn;

import com.torvaren.client.core.storage.SettingsRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final Provider<SettingsRepository> settingsRepoProvider;

  private final Provider<VpnController> controllerProvider;

  public BootReceiver_MembersInjector(Provider<SettingsRepository> settingsRepoProvider,
      Provider<VpnController> controllerProvider) {
    this.settingsRepoProvider = settingsRepoProvider;
    this.controllerProvider = controllerProvider;
  }

  public static MembersInjector<BootReceiver> create(Provider<SettingsRepository> settingsRepoProvider,
      Provider<VpnController> controllerProvider) {
    return new BootReceiver_MembersInjector(settingsRepoProvider, controllerProvider);
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    // The settings repository is set before the controller. Because each provider's get runs
    // during injection, the provider decides whether the receiver gets a fresh instance or a
    // shared one.
    injectSettingsRepo(instance, settingsRepoProvider.get());
    injectController(instance, controllerProvider.get());
  }

  public static void injectSettingsRepo(BootReceiver instance, SettingsRepository settingsRepo) {
    instance.settingsRepo = settingsRepo;
  }

  public static void injectController(BootReceiver instance, VpnController controller) {
    instance.controller = controller;
  }
}
