/*
 * Holds one serializable location entry with its server, connection and quota fields, and derives
 * a gigabyte remainder and a connection label.
 */
package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding.
 */
@Serializable
data class LocationItem(
    val id: String,
    val country: String,
    val countryCode: String,
    val ip: String,
    val tag: String,
    val serverName: String? = null,
    val serverActive: Boolean = false,
    val protocol: String? = null,
    val port: Int? = null,
    val sni: String? = null,
    val transport: String? = null,
    val security: String? = null,
    val userTrafficLimitGb: Double? = null,
    val needsGbPurchase: Boolean = false,
    val quotaReason: String? = null,
    /** Остаток на локации в байтах. */
    val quotaRemainingBytes: Long? = null
) {
    /**
     * Divides bytes by 1024³, so 1073741824 gives 1.0; null bytes stay null.
     */
    val quotaRemainingGb: Double? get() = quotaRemainingBytes?.let { it / (1024.0 * 1024.0 * 1024.0) }

    /**
     * Blank parts and security "NONE" are dropped; no parts left gives "—".
     */
    val techLabel: String
        get() = listOfNotNull(
            protocol?.takeIf { it.isNotBlank() },
            transport?.takeIf { it.isNotBlank() },
            security?.takeIf { it.isNotBlank() && it != "NONE" }
        ).joinToString(" / ").ifBlank { "—" }
}
