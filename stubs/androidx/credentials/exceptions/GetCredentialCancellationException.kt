// Stand-in for androidx.credentials.exceptions: the user closed the account picker.
package androidx.credentials.exceptions

class GetCredentialCancellationException(message: CharSequence? = null) : Exception(message?.toString())
