/*
 * Creates XrayRunner objects through the runner's no-argument constructor. The create method
 * returns one shared factory from InstanceHolder, and every get call builds a new runner.
 */
package com.torvaren.client.vpn;

import dagger.internal.Factory;

public final class XrayRunner_Factory implements Factory<XrayRunner> {
  @Override
  public XrayRunner get() {
    return newInstance();
  }

  public static XrayRunner_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static XrayRunner newInstance() {
    return new XrayRunner();
  }

  private static final class InstanceHolder {
    private static final XrayRunner_Factory INSTANCE = new XrayRunner_Factory();
  }
}
