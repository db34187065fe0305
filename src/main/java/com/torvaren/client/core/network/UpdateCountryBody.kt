/*
 * Wraps one country code as a kotlinx.serialization payload with a single field.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCountryBody(val countryCode: String)
