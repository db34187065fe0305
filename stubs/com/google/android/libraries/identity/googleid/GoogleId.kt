// Stand-in for the Google ID library (googleid) used through Credential Manager: the request
// option and the ID-token credential, carrying only what the app reads.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

class GetGoogleIdOption private constructor(val serverClientId: String) : CredentialOption() {
    class Builder {
        private var serverClientId = ""
        fun setServerClientId(id: String): Builder = apply { serverClientId = id }
        fun setFilterByAuthorizedAccounts(filter: Boolean): Builder = this
        fun build(): GetGoogleIdOption = GetGoogleIdOption(serverClientId)
    }
}

class GoogleIdTokenCredential private constructor(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        const val BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"
        fun createFrom(data: Bundle): GoogleIdTokenCredential =
            GoogleIdTokenCredential(requireNotNull(data.getString(BUNDLE_KEY_ID_TOKEN)) { "No ID token" })
    }
}
