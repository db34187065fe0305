package com.torvaren.client.feature.auth

/** State of the sign-in screen: e-mail code steps, password fields and the busy/error/done flags. */
data class AuthUiState(
    val email: String = "",
    val password: String = "",
    val acceptTerms: Boolean = false,
    val otpCode: String = "",
    val otpSent: Boolean = false,
    val deliveryChannel: String = "email",
    val deviceLabel: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val done: Boolean = false,
)
