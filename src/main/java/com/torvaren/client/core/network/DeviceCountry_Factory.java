/*
 * Builds DeviceCountry objects for Dagger by resolving an Android Context from its provider on
 * each get and handing it to the constructor.
 */
package com.torvaren.client.core.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceCountry_Factory implements Factory<DeviceCountry> {
  private final Provider<Context> contextProvider;

  public DeviceCountry_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceCountry get() {
    return newInstance(contextProvider.get());
  }

  public static DeviceCountry_Factory create(Provider<Context> contextProvider) {
    return new DeviceCountry_Factory(contextProvider);
  }

  /**
   * Usable directly when a Context is already at hand, bypassing the provider.
   */
  public static DeviceCountry newInstance(Context context) {
    return new DeviceCountry(context);
  }
}
