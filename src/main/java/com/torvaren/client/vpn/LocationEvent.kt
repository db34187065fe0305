/*
 * Describes a change of server location: the previous profile, or null if there was none, and the
 * new one.
 */
package com.torvaren.client.vpn

import com.torvaren.client.core.domain.ServerProfile

/**
 * События смены локации.
 */
sealed interface LocationEvent {
    data class Switch(val from: ServerProfile?, val to: ServerProfile) : LocationEvent {
        override fun toString(): String = "Switch(from=$from, to=$to)"
    }
}
