/*
 * Serializable payload that pairs an email and a code with details identifying the device.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Callers may leave out the last three fields: the platform then defaults to "android", and the
 * name and fingerprint stay null.
 */
@Serializable
data class VerifyOtpBody(
    val email: String,
    val code: String,
    val deviceUuid: String,
    val devicePlatform: String = "android",
    val deviceName: String? = null,
    val deviceFingerprint: String? = null,
)
