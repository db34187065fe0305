package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

/**
 * WhitelistPackage - model for pricing packages.
 */
@Serializable
data class WhitelistPackage(
    val id: String,
    val gb: Int,
    val price: Double
)
