package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

/**
 * Profile from /api/client/me; subscription is null when the user has none.
 */
@Serializable
data class User(
    val id: String,
    val email: String? = null,
    val countryCode: String? = null,
    val subscription: Subscription? = null,
)
