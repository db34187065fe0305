package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

/**
 * Traffic and expiry of an own-keys subscription, from its userinfo header; expire is in ms.
 */
@Serializable
data class SubscriptionInfo(
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long? = null,
    val expire: Long? = null,
)
