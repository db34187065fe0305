package com.torvaren.client.feature.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.torvaren.client.core.domain.OAuthConfig
import javax.inject.Inject

/** Asks Credential Manager for a Google ID token issued to the app's web client id. */
class GoogleSignInHelper @Inject constructor(
    private val config: OAuthConfig,
) {
    /** Null when the user closes the account picker; other failures are thrown. */
    suspend fun requestIdToken(activityContext: Context): String? {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(config.googleWebClientId)
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val credential = try {
            CredentialManager.create(activityContext).getCredential(activityContext, request).credential
        } catch (_: GetCredentialCancellationException) {
            return null
        }
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }
}
