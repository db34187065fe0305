/*
 * Injects the VPN service when the system creates it. onCreate calls inject before super.onCreate,
 * and inject reaches the component through generatedComponent, which lazily builds a single
 * ServiceComponentManager through createComponentManager.
 */
package com.torvaren.client.vpn;

import android.net.VpnService;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of the @AndroidEntryPoint service: injects SingBoxService through its service component.
 */
public abstract class Hilt_SingBoxService extends VpnService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked creation: the volatile field lets later reads skip the lock, and the recheck
    // inside the lock keeps two threads from making two managers.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  protected void inject() {
    // The flag is unlocked and set before injecting, so a later call on the same instance does
    // nothing.
    if (!injected) {
      injected = true;
      ((SingBoxService_GeneratedInjector) this.generatedComponent()).injectSingBoxService(UnsafeCasts.<SingBoxService>unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }
}
