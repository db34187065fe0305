/*
 * Creates OwnKeysViewModel for Dagger from providers of the own-keys repository, the VPN
 * controller and an application Context. create only captures the providers. get() resolves all
 * three at call time and passes them, in constructor order, to newInstance. newInstance calls the
 * constructor directly and can also be used with values that are already resolved.
 */
package com.torvaren.client.feature.ownkeys;

import android.content.Context;

import com.torvaren.client.vpn.VpnController;
import com.torvaren.client.vpn.own.OwnKeysRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class OwnKeysViewModel_Factory implements Factory<OwnKeysViewModel> {
  private final Provider<OwnKeysRepository> repositoryProvider;

  private final Provider<VpnController> controllerProvider;

  // Provides the Context for the third constructor argument; it is fetched again on every get().
  private final Provider<Context> appContextProvider;

  public OwnKeysViewModel_Factory(Provider<OwnKeysRepository> repositoryProvider,
      Provider<VpnController> controllerProvider, Provider<Context> appContextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.controllerProvider = controllerProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public OwnKeysViewModel get() {
    return newInstance(repositoryProvider.get(), controllerProvider.get(), appContextProvider.get());
  }

  public static OwnKeysViewModel_Factory create(Provider<OwnKeysRepository> repositoryProvider,
      Provider<VpnController> controllerProvider, Provider<Context> appContextProvider) {
    return new OwnKeysViewModel_Factory(repositoryProvider, controllerProvider, appContextProvider);
  }

  public static OwnKeysViewModel newInstance(OwnKeysRepository repository,
      VpnController controller, Context appContext) {
    return new OwnKeysViewModel(repository, controller, appContext);
  }
}
