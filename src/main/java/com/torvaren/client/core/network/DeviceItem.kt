/*
 * Serializable device record; decoding needs id, shortId and createdAt, and any other field that
 * is absent becomes null or false.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceItem(
    val id: String,
    val name: String? = null,
    val platform: String? = null,
    val shortId: String,
    val lastSeenAt: String? = null,
    val createdAt: String,
    val current: Boolean = false,
)
