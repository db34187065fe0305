/*
 * Serializable voucher state: every field may be omitted when decoding, and fromBot then defaults
 * to false.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AppVoucherView(
    val fromBot: Boolean = false,
    val status: String? = null,
    val endDate: String? = null,
)
