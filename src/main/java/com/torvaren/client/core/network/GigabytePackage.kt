/*
 * Serializable value pairing a string id with a whole-gigabyte size and a fractional ruble price.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class GigabytePackage(
    val id: String,
    val sizeGb: Int,
    val priceRub: Double,
)
