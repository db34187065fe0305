package com.torvaren.client.core.domain

/**
 * OAuth provider availability.
 */
data class OAuthConfig(
    /** Google OAuth *web* client id; blank → Google sign-in disabled. */
    val googleWebClientId: String,
) {
    /**
     * Whitespace-only ids also count as blank, so they disable Google sign-in too.
     */
    val googleEnabled: Boolean get() = googleWebClientId.isNotBlank()
}
