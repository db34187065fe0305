/*
 * Injects the quick-settings tile service's dependencies when the system creates it. onCreate
 * calls inject before the superclass runs, so the fields are filled before any later lifecycle
 * code uses them. inject casts the lazily built service component to the generated injector and
 * hands it this instance.
 */
package com.torvaren.client.tile;

import android.service.quicksettings.TileService;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of the @AndroidEntryPoint service: injects VpnTileService through its service component.
 */
public abstract class Hilt_VpnTileService extends TileService implements GeneratedComponentManagerHolder {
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
    // Double-checked locking: the volatile read lets later calls skip the lock, and the second
    // check inside it keeps two threads from building two managers.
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
    // The flag keeps a second call, such as a subclass calling inject again, from injecting twice.
    if (!injected) {
      injected = true;
      ((VpnTileService_GeneratedInjector) this.generatedComponent()).injectVpnTileService(UnsafeCasts.<VpnTileService>unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }
}
