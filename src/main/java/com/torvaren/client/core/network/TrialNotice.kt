package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Trial announcement shown once after sign-in, with the accounts it concerns.
 */
@Serializable
data class TrialNotice(
    val accounts: List<TrialAccount> = emptyList(),
)
