/*
 * Builds DeviceFingerprintProvider objects for Dagger; each get pulls a Context from the held
 * provider and passes it to newInstance, which calls the constructor.
 */
package com.torvaren.client.core.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceFingerprintProvider_Factory implements Factory<DeviceFingerprintProvider> {
  /**
   * Source of the Context, resolved at each get rather than when the factory is constructed.
   */
  private final Provider<Context> contextProvider;

  public DeviceFingerprintProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceFingerprintProvider get() {
    return newInstance(contextProvider.get());
  }

  public static DeviceFingerprintProvider_Factory create(Provider<Context> contextProvider) {
    return new DeviceFingerprintProvider_Factory(contextProvider);
  }

  public static DeviceFingerprintProvider newInstance(Context context) {
    return new DeviceFingerprintProvider(context);
  }
}
