/*
 * Sets the xrayRunner and hysteria2Runner fields on an existing SingBoxService, reading each
 * provider once per injectMembers call with the Xray runner first. Each static inject method
 * assigns one field, so these fields must be visible within the package. Whether the service
 * shares runner instances with other classes depends on how the providers are scoped, not on this
 * class.
 */
package com.torvaren.client.vpn;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SingBoxService_MembersInjector implements MembersInjector<SingBoxService> {
  private final Provider<XrayRunner> xrayRunnerProvider;

  private final Provider<Hysteria2Runner> hysteria2RunnerProvider;

  public SingBoxService_MembersInjector(Provider<XrayRunner> xrayRunnerProvider,
      Provider<Hysteria2Runner> hysteria2RunnerProvider) {
    this.xrayRunnerProvider = xrayRunnerProvider;
    this.hysteria2RunnerProvider = hysteria2RunnerProvider;
  }

  public static MembersInjector<SingBoxService> create(Provider<XrayRunner> xrayRunnerProvider,
      Provider<Hysteria2Runner> hysteria2RunnerProvider) {
    return new SingBoxService_MembersInjector(xrayRunnerProvider, hysteria2RunnerProvider);
  }

  @Override
  public void injectMembers(SingBoxService instance) {
    injectXrayRunner(instance, xrayRunnerProvider.get());
    // This runs after the Xray runner has been set, so any provider that builds its object on
    // demand is called in that order.
    injectHysteria2Runner(instance, hysteria2RunnerProvider.get());
  }

  public static void injectXrayRunner(SingBoxService instance, XrayRunner xrayRunner) {
    instance.xrayRunner = xrayRunner;
  }

  public static void injectHysteria2Runner(SingBoxService instance,
      Hysteria2Runner hysteria2Runner) {
    instance.hysteria2Runner = hysteria2Runner;
  }
}
