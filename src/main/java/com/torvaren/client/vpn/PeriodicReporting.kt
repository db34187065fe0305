/*
 * Sends a slice every REPORT_INTERVAL_MS while the state stays Connected.
 */
package com.torvaren.client.vpn

import com.torvaren.client.core.domain.VpnState
import kotlinx.coroutines.delay

private suspend fun VpnController.periodicReporting() {
    while (true) {
        delay(VpnController.REPORT_INTERVAL_MS)
        // The state is checked after each delay, so no slice follows a disconnect.
        if (_state.value !is VpnState.Connected) break
        sendSlice(false)
    }
}
