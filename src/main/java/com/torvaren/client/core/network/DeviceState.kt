/*
 * Serializable snapshot of device usage and limits, where absent fields decode to empty lists,
 * limits of three and not over limit.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Only used and addon default to null, so a missing used count stays distinct from zero.
 */
@Serializable
data class DeviceState(
    val devices: List<DeviceItem> = emptyList(),
    val limit: Int = 3,
    val overLimit: Boolean = false,
    val used: Int? = null,
    val baseLimit: Int = 3,
    val maxTotal: Int = 3,
    val packs: List<DevicePackItem> = emptyList(),
    val addon: DeviceAddonOffer? = null,
)
