/*
 * Creates Hysteria2Runner objects through the runner's no-argument constructor. The create method
 * returns one shared factory held by InstanceHolder, while each get call builds a new runner.
 */
package com.torvaren.client.vpn;

import dagger.internal.Factory;

public final class Hysteria2Runner_Factory implements Factory<Hysteria2Runner> {
  @Override
  public Hysteria2Runner get() {
    return newInstance();
  }

  public static Hysteria2Runner_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Hysteria2Runner newInstance() {
    return new Hysteria2Runner();
  }

  private static final class InstanceHolder {
    private static final Hysteria2Runner_Factory INSTANCE = new Hysteria2Runner_Factory();
  }
}
