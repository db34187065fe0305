/*
 * Serializable referral-code options where all three fields default to null, so a caller may set
 * any subset of them.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateReferralCodeBody(
    val customCode: String? = null,
    val label: String? = null,
    val durationDays: Int? = null
)
