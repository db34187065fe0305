/*
 * Wraps a lifecycle observer as a Compose disposable-effect result, so that disposing the effect
 * detaches that observer from its lifecycle.
 */
package com.torvaren.client.update

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
