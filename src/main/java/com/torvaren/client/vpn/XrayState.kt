/*
 * Models the xray core as four states; only Failed carries a reason string.
 */
package com.torvaren.client.vpn

/** Состояние xray-ядра. */
sealed interface XrayState {
    data object Idle : XrayState
    data object Starting : XrayState
    data object Running : XrayState
    data class Failed(val reason: String) : XrayState
}
