/*
 * Builds DeviceCountryInterceptor objects for Dagger: the factory keeps a DeviceCountry provider
 * and, on each get, resolves it and passes the result to the interceptor's constructor through
 * newInstance.
 */
package com.torvaren.client.core.network;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceCountryInterceptor_Factory implements Factory<DeviceCountryInterceptor> {
  private final Provider<DeviceCountry> countryProvider;

  public DeviceCountryInterceptor_Factory(Provider<DeviceCountry> countryProvider) {
    this.countryProvider = countryProvider;
  }

  @Override
  public DeviceCountryInterceptor get() {
    return newInstance(countryProvider.get());
  }

  public static DeviceCountryInterceptor_Factory create(Provider<DeviceCountry> countryProvider) {
    return new DeviceCountryInterceptor_Factory(countryProvider);
  }

  /**
   * Static entry point that skips the provider, for callers that already hold a DeviceCountry.
   */
  public static DeviceCountryInterceptor newInstance(DeviceCountry country) {
    return new DeviceCountryInterceptor(country);
  }
}
