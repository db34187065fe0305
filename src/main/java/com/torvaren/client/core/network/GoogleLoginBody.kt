/*
 * Bundles a Google ID token with device identity fields into one serializable value.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Callers must supply idToken and deviceUuid; the other three fields have defaults.
 */
@Serializable
data class GoogleLoginBody(
    val idToken: String,
    val deviceUuid: String,
    val devicePlatform: String = "android",
    val deviceName: String? = null,
    val deviceFingerprint: String? = null,
)
