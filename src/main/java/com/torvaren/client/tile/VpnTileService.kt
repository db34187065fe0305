package com.torvaren.client.tile

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.storage.TokenStore
import com.torvaren.client.core.ui.R
import com.torvaren.client.vpn.VpnController

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Quick Settings tile labelled [TILE_LABEL]. Mirrors the VPN state and
 * toggles the tunnel through [VpnController]. On a locked device the
 * action runs only after the device is unlocked.
 */
@AndroidEntryPoint(TileService::class)
class VpnTileService : Hilt_VpnTileService() {

    @Inject lateinit var controller: VpnController
    @Inject lateinit var tokenStore: TokenStore

    private var listening: CoroutineScope? = null

    /**
     * Each listening period gets a fresh MainScope; any earlier scope is cancelled first so two
     * collectors never render the same tile.
     */
    override fun onStartListening() {
        super.onStartListening()
        listening?.cancel()
        val scope = MainScope()
        listening = scope
        scope.launch { controller.state.collect { render(it) } }
    }

    /**
     * Cancelling stops state collection while the tile is not visible; the scope is cleared so the
     * next start builds a new one.
     */
    override fun onStopListening() {
        listening?.cancel()
        listening = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        // When locked, the toggle is deferred until the user unlocks, so the tunnel cannot be
        // changed from the lock screen.
        if (isLocked) {
            unlockAndRun { toggle() }
        } else {
            toggle()
        }
    }

    private fun toggle() {
        val st = controller.state.value
        // Only Disconnected and Error count as starting; every other state is treated as a stop
        // request and skips the checks.
        val starting = st is VpnState.Disconnected || st is VpnState.Error
        val own = OwnKeyIds.isOwn(controller.selectedLocationId.value)
        // Starting needs a signed-in user (unless the selected location is
        // an own key) and granted VPN consent; otherwise the app is opened
        // instead. Stopping is always allowed.
        if (starting) {
            if ((!tokenStore.authorized.value && !own) || needsConsent()) {
                openApp()
                return
            }
        }
        controller.toggle()
    }

    /**
     * A non-null intent from prepare means consent is still missing; a thrown exception is read as
     * no consent needed.
     */
    private fun needsConsent(): Boolean = runCatching { VpnService.prepare(this) }.getOrNull() != null

    /** Opens the app's launcher activity and collapses the panel. */
    private fun openApp() {
        // Without a launch intent nothing happens and the click is silently dropped.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: return
        // From Android 14 the collapse call takes a PendingIntent; older releases use the
        // deprecated Intent overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                PendingIntent.getActivity(
                    this,
                    0,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        } else {
            @Suppress("DEPRECATION") startActivityAndCollapse(launch)
        }
    }

    private fun render(state: VpnState) {
        val tile = qsTile ?: return
        // Connecting and Reconnecting draw as active so the user gets
        // feedback and can stop; a degraded connection shows the
        // connecting text.
        val active = state is VpnState.Connected || state is VpnState.Connecting || state is VpnState.Reconnecting
        val description = when {
            // A blank country falls back to the generic connected text.
            state is VpnState.Connected && !state.degraded -> state.country.ifBlank { getString(R.string.power_connected) }
            active -> getString(R.string.power_connecting)
            else -> getString(R.string.power_disconnected)
        }
        with(tile) {
            icon = Icon.createWithResource(this@VpnTileService, R.drawable.ic_brand_mark)
            label = TILE_LABEL
            this.state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            // Subtitle exists from Android 10 and state description from Android 11, so older
            // releases show only label and state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) subtitle = description
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) stateDescription = description
            updateTile()
        }
    }

    private companion object {
        const val TILE_LABEL = "Guard Tunnel"
    }
}
