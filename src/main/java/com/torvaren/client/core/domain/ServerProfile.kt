package com.torvaren.client.core.domain

import com.torvaren.client.core.domain.settings.VpnProtocol

/** A connectable egress location. */
data class ServerProfile(
    val id: String,
    val name: String,
    val countryCode: String,
    val country: String,
    val host: String,
    val port: Int,
    val protocol: VpnProtocol,
    val status: HealthStatus = HealthStatus.UNKNOWN,
    val latencyMs: Int = -1,
    val lastCheck: Long = 0L,
    val failCount: Int = 0,
)
