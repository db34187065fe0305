// Stand-in for androidx.credentials (Credential Manager): no Google account provider exists here,
// so it answers a Google ID request as if the device account (system property
// "torvaren.stub.google.email") had been picked.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        fun create(context: Context): CredentialManager = object : CredentialManager {
            override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
                check(request.credentialOptions.any { it is GetGoogleIdOption }) { "No credential option supported" }
                val email = System.getProperty("torvaren.stub.google.email", "google.user@example.com")
                val data = Bundle().apply { putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, "stub-google:$email") }
                return GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
            }
        }
    }
}

abstract class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption): Builder = apply { options += option }
        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class GetCredentialResponse(val credential: Credential)
