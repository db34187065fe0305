package com.torvaren.client.vpn

/**
 * State of the hysteria2 engine.
 */
sealed interface Hy2State {
    data object Idle : Hy2State
    data object Starting : Hy2State
    data object Running : Hy2State
    /**
     * Failed carries a reason string to show or log.
     */
    data class Failed(val reason: String) : Hy2State
}
