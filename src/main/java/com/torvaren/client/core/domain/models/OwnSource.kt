/*
 * One source record: its kind, title, optional url, servers and subscription details.
 */
package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

/**
 * Fields other than id, kind and title have defaults, so decoding tolerates their absence.
 */
@Serializable
data class OwnSource(
    val id: String,
    val kind: OwnSourceKind,
    val title: String,
    val url: String? = null,
    val servers: List<OwnServer> = emptyList(),
    val updatedAt: Long = 0L,
    val info: SubscriptionInfo? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
    val announce: String? = null,
    val updateIntervalHours: Int? = null
)
