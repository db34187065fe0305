/*
 * Serializable registration request body pairing account credentials with details about the
 * registering device.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Only email, password and deviceUuid lack defaults, so callers must always supply them.
 */
@Serializable
data class RegisterBody(
    val email: String,
    val password: String,
    val name: String? = null,
    val deviceUuid: String,
    val devicePlatform: String = "android",
    val deviceName: String? = null,
    /** Optional device fingerprint. */
    val deviceFingerprint: String? = null
)
