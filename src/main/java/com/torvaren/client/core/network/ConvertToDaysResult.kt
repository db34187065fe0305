/*
 * Serializable pair of a whole-number days count and a Double spentRubles amount.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ConvertToDaysResult(val days: Int, val spentRubles: Double)
