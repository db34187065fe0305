/*
 * Assembles a VpnController from ten dependencies: a context, the ClientApi, the settings,
 * per-app, last-location and offline-cache stores, the own-keys repository, and the Xray,
 * WireGuard and Hysteria2 runners. The factory keeps one provider for each dependency and resolves
 * all of them inside get. Each call therefore builds a new controller with whatever instances the
 * providers supply at that moment. The constructor and create only store the providers, and
 * newInstance is the plain constructor call.
 */
package com.torvaren.client.vpn;

import android.content.Context;

import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.LastLocationStore;
import com.torvaren.client.core.storage.OfflineCache;
import com.torvaren.client.core.storage.PerAppStore;
import com.torvaren.client.core.storage.SettingsRepository;
import com.torvaren.client.vpn.own.OwnKeysRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VpnController_Factory implements Factory<VpnController> {
  private final Provider<Context> contextProvider;

  private final Provider<ClientApi> apiProvider;

  private final Provider<SettingsRepository> settingsRepoProvider;

  private final Provider<XrayRunner> xrayRunnerProvider;

  private final Provider<WireGuardRunner> wireGuardRunnerProvider;

  private final Provider<Hysteria2Runner> hysteria2RunnerProvider;

  private final Provider<PerAppStore> perAppStoreProvider;

  private final Provider<LastLocationStore> lastLocationStoreProvider;

  private final Provider<OfflineCache> offlineCacheProvider;

  private final Provider<OwnKeysRepository> ownKeysProvider;

  /**
   * The parameters here, in create and in newInstance follow the order of VpnController's
   * constructor. All ten types differ, so a mismatched order fails to compile instead of routing a
   * dependency to the wrong slot.
   */
  public VpnController_Factory(Provider<Context> contextProvider,
      Provider<ClientApi> apiProvider, Provider<SettingsRepository> settingsRepoProvider,
      Provider<XrayRunner> xrayRunnerProvider, Provider<WireGuardRunner> wireGuardRunnerProvider,
      Provider<Hysteria2Runner> hysteria2RunnerProvider,
      Provider<PerAppStore> perAppStoreProvider,
      Provider<LastLocationStore> lastLocationStoreProvider,
      Provider<OfflineCache> offlineCacheProvider, Provider<OwnKeysRepository> ownKeysProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.settingsRepoProvider = settingsRepoProvider;
    this.xrayRunnerProvider = xrayRunnerProvider;
    this.wireGuardRunnerProvider = wireGuardRunnerProvider;
    this.hysteria2RunnerProvider = hysteria2RunnerProvider;
    this.perAppStoreProvider = perAppStoreProvider;
    this.lastLocationStoreProvider = lastLocationStoreProvider;
    this.offlineCacheProvider = offlineCacheProvider;
    this.ownKeysProvider = ownKeysProvider;
  }

  @Override
  public VpnController get() {
    // Providers are called in constructor order, from the context first to the own-keys repository
    // last, so any provider that creates its object on demand does so in this sequence.
    return newInstance(contextProvider.get(), apiProvider.get(), settingsRepoProvider.get(), xrayRunnerProvider.get(), wireGuardRunnerProvider.get(), hysteria2RunnerProvider.get(), perAppStoreProvider.get(), lastLocationStoreProvider.get(), offlineCacheProvider.get(), ownKeysProvider.get());
  }

  /**
   * Each call returns a new factory, whereas the runner factories that take no dependencies reuse
   * one shared instance.
   */
  public static VpnController_Factory create(Provider<Context> contextProvider,
      Provider<ClientApi> apiProvider, Provider<SettingsRepository> settingsRepoProvider,
      Provider<XrayRunner> xrayRunnerProvider, Provider<WireGuardRunner> wireGuardRunnerProvider,
      Provider<Hysteria2Runner> hysteria2RunnerProvider,
      Provider<PerAppStore> perAppStoreProvider,
      Provider<LastLocationStore> lastLocationStoreProvider,
      Provider<OfflineCache> offlineCacheProvider, Provider<OwnKeysRepository> ownKeysProvider) {
    return new VpnController_Factory(contextProvider, apiProvider, settingsRepoProvider, xrayRunnerProvider, wireGuardRunnerProvider, hysteria2RunnerProvider, perAppStoreProvider, lastLocationStoreProvider, offlineCacheProvider, ownKeysProvider);
  }

  public static VpnController newInstance(Context context, ClientApi api,
      SettingsRepository settingsRepo, XrayRunner xrayRunner, WireGuardRunner wireGuardRunner,
      Hysteria2Runner hysteria2Runner, PerAppStore perAppStore, LastLocationStore lastLocationStore,
      OfflineCache offlineCache, OwnKeysRepository ownKeys) {
    return new VpnController(context, api, settingsRepo, xrayRunner, wireGuardRunner, hysteria2Runner, perAppStore, lastLocationStore, offlineCache, ownKeys);
  }
}
