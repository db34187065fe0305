/*
 * Creates WireGuardRunner objects through the runner's no-argument constructor. The create method
 * returns one shared factory held by InstanceHolder, while each get call builds a new runner.
 */
package com.torvaren.client.vpn;

import dagger.internal.Factory;

public final class WireGuardRunner_Factory implements Factory<WireGuardRunner> {
  @Override
  public WireGuardRunner get() {
    return newInstance();
  }

  public static WireGuardRunner_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WireGuardRunner newInstance() {
    return new WireGuardRunner();
  }

  private static final class InstanceHolder {
    private static final WireGuardRunner_Factory INSTANCE = new WireGuardRunner_Factory();
  }
}
