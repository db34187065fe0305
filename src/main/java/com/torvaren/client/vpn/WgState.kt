/*
 * Lifecycle states of a tunnel; only `Failed` carries a reason.
 */
package com.torvaren.client.vpn

sealed interface WgState {
    data object Idle : WgState
    data object Starting : WgState
    data object Running : WgState
    data class Failed(val reason: String) : WgState
}
