package com.torvaren.client.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Password login; platform goes out as devicePlatform like in the other auth bodies.
 */
@Serializable
data class LoginBody(
    val email: String,
    val password: String,
    val deviceUuid: String,
    @SerialName("devicePlatform") val platform: String = "android",
    val deviceName: String? = null,
)
