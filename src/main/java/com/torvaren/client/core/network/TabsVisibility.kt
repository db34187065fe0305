/*
 * Holds three visibility flags, each defaulting to true when absent.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable data class TabsVisibility(
    val normal: Boolean = true,
    val whitelist: Boolean = true,
    val free: Boolean = true,
)
