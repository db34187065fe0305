/*
 * Serializable discount result; tierDiscounts defaults to null when the input omits it.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DiscountCheckResult(
    val code: String,
    val discountPercent: Int,
    val tierDiscounts: Map<String, Int>? = null,
)
