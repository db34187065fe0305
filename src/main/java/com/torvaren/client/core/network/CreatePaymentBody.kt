/*
 * Holds the fields of a payment-creation request; only kind is required, and every other field is
 * nullable with a null default.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the encoder and decoder for this class, keyed by the property
 * names.
 */
@Serializable
data class CreatePaymentBody(
    val kind: String,
    val promoCode: String? = null,
    val planId: String? = null,
    val tierMonths: Int? = null,
    val whitelistPackageId: String? = null,
    val customGb: Int? = null,
    val provider: String? = null,
    val giftTo: String? = null,
    val devices: Int? = null,
    val months: Int? = null,
    val devicePackId: String? = null,
    val phone: String? = null,
)
