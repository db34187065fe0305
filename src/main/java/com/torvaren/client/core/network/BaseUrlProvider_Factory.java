/*
 * Supplies BaseUrlProvider objects to Dagger; with no dependencies, one shared factory serves all
 * callers, and each get builds a new object.
 */
package com.torvaren.client.core.network;

import dagger.internal.Factory;

public final class BaseUrlProvider_Factory implements Factory<BaseUrlProvider> {
  @Override
  public BaseUrlProvider get() {
    return newInstance();
  }

  public static BaseUrlProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BaseUrlProvider newInstance() {
    return new BaseUrlProvider();
  }

  /**
   * The holder class is initialized on the first call to create, which gives lazy, thread-safe
   * creation of the single factory instance.
   */
  private static final class InstanceHolder {
    private static final BaseUrlProvider_Factory INSTANCE = new BaseUrlProvider_Factory();
  }
}
