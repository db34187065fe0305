/*
 * Serializable holder for one plan country, identified by its country code.
 */
package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class PlanCountry(
    val countryCode: String
)
