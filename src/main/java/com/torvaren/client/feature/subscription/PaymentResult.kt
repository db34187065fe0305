/*
 * Two-valued outcome of a payment: it either succeeded or failed.
 */
package com.torvaren.client.feature.subscription

enum class PaymentResult { SUCCESS, FAILED }
