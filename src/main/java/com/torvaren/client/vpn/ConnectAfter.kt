/*
 * Stops the previous job, then runs runConnect for the location while holding connectMutex.
 */
package com.torvaren.client.vpn

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.withLock

internal suspend fun VpnController.connectAfter(previous: Job?, locationId: String) {
    // Timeouts and failures are ignored, so connecting proceeds even if the old job hasn't
    // finished.
    runCatching { withTimeoutOrNull(VpnController.CANCEL_JOIN_TIMEOUT_MS) { previous?.cancelAndJoin() } }
    connectMutex.withLock { runConnect(locationId, 1) }
}
