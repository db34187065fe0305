/*
 * Member injection for the boot receiver happens inside onReceive: the component is looked up from
 * the broadcast's context and given this object cast to BootReceiver. Subclasses must call
 * super.onReceive before relying on injected fields.
 */
package com.torvaren.client.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of the @AndroidEntryPoint receiver: injects BootReceiver from the application
 * component on its first broadcast.
 */
public abstract class Hilt_BootReceiver extends BroadcastReceiver {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  @CallSuper
  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
  }

  protected void inject(Context context) {
    // Double-checked: the volatile flag skips the lock once it is set, and the recheck under the
    // lock keeps two broadcasts from injecting twice.
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((BootReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectBootReceiver(UnsafeCasts.<BootReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}
