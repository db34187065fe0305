/*
 * Serializable bundle of a Double amount plus method, address and contact strings.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateWithdrawalBody(
    val amount: Double,
    val method: String,
    val address: String,
    val contact: String,
)
