/*
 * Models the tunnel lifecycle as a closed set of states, so an exhaustive `when` must cover idle,
 * staged connecting, connected with traffic counters, numbered reconnect attempts and errors.
 */
package com.torvaren.client.core.domain

/**
 * Tunnel state machine. Connecting is broken into stages, so partial
 * progress is representable.
 */
sealed interface VpnState {

    data object Disconnected : VpnState

    data class Connecting(val stage: Stage) : VpnState {
        /**
         * Declaration order gives ordinals from PREPARE at 0 to HEALTHCHECK at 4.
         */
        enum class Stage { PREPARE, FOREGROUND, TUN, CORE, HEALTHCHECK }
    }

    /**
     * Counters default to zero and degraded to false, so a fresh connection needs only location,
     * country and start time.
     */
    data class Connected(
        val locationId: String,
        val country: String,
        val sinceMillis: Long,
        val bytesIn: Long = 0,
        val bytesOut: Long = 0,
        val degraded: Boolean = false,
    ) : VpnState

    data class Reconnecting(
        val previousLocationId: String,
        val attempt: Int,
        val reason: String,
    ) : VpnState

    data class Error(val message: String) : VpnState
}
