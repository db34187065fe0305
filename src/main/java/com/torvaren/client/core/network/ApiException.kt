/*
 * Unchecked exception pairing an HTTP status with an optional API error code.
 */
package com.torvaren.client.core.network

class ApiException(
    val httpCode: Int,
    val apiCode: String?,
    message: String,
) : RuntimeException(message)
