/*
 * Stops the previous job, waiting at most CANCEL_JOIN_TIMEOUT_MS, then fails over away from the
 * failed location.
 */
package com.torvaren.client.vpn

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun VpnController.failover(failedLocationId: String, previous: Job?) {
    // Errors and timeouts are swallowed, so failover still runs.
    runCatching { withTimeoutOrNull(VpnController.CANCEL_JOIN_TIMEOUT_MS) { previous?.cancelAndJoin() } }
    failOverFrom(failedLocationId)
}
