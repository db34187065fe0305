package com.torvaren.client.feature.subscription

import androidx.compose.runtime.Composer

// Recomposition lambda capturing the device add-on screen arguments.
class DeviceAddonScreenRestartLambda(
    private val count: Int,
    private val price: Double,
    private val total: Double,
    private val label: String,
    private val busy: Boolean,
    private val onClick: () -> Unit,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    /**
     * The flags are forwarded unchanged; all state comes from the captured screen arguments.
     */
    override fun invoke(composer: Composer, composerFlags: Int) {
        // Argument order must match deviceAddonScreenLambda exactly, since count and changed, and
        // price and total, share types and a swap would still compile.
        deviceAddonScreenLambda(count, price, total, label, busy, onClick, changed, composer, composerFlags)
    }
}
