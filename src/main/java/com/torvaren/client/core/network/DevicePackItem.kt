/*
 * Serializable pack record; on decode only withSubscription may be absent, and it then defaults to
 * false.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DevicePackItem(
    val id: String,
    val count: Int,
    val endDate: String,
    val withSubscription: Boolean = false,
)
