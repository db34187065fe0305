package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Envelope of every backend answer: data on success, error text and API code otherwise.
 */
@Serializable
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null,
    val code: String? = null,
    val message: String? = null,
)
