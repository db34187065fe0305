/*
 * Serializable wrapper holding a single countryCode string, with no validation of format.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CountryResult(val countryCode: String)
