/*
 * Serializable body that carries a single voucher code string.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RedeemVoucherBody(val code: String)
