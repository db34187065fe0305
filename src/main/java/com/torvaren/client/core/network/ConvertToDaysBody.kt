/*
 * A request body that carries the ruble amount to convert into days.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable data class ConvertToDaysBody(val rubles: Double)
