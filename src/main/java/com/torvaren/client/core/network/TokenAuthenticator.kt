/*
 * Obtains a fresh access token when OkHttp reports an authentication challenge, then retries the
 * original request with the new bearer header. Refreshes run one at a time under a shared lock. A
 * token that another thread has already replaced is reused instead of being refreshed again. Any
 * failure returns null, so OkHttp stops retrying and hands back the failed response.
 */
package com.torvaren.client.core.network

import com.torvaren.client.core.storage.TokenStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

@Singleton
class TokenAuthenticator @Inject constructor(
    private val tokenStore: TokenStore,
    private val json: Json,
    private val baseUrlProvider: BaseUrlProvider,
) : Authenticator {

    /**
     * A separate client without this authenticator, so a rejected refresh call is not itself
     * re-authenticated.
     */
    private val rawClient by lazy { OkHttpClient.Builder().build() }
    private val refreshLock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Requests sent without an Authorization header are not retried.
        val originalAuth = response.request.header("Authorization") ?: return null
        val originalAccess = originalAuth.removePrefix("Bearer ").trim()
        // The third attempt has two prior responses, so at most two retries happen per original
        // call.
        if (retryCount(response) >= 2) return null
        return doRefresh(response.request, originalAccess)
    }

    private fun doRefresh(originalRequest: Request, originalAccess: String): Request? {
        synchronized(refreshLock) {
            // Another request may already have refreshed the token while this one waited for the lock.
            val cachedAccess = runBlocking { tokenStore.accessToken() }
            // The token differs from the one this request used, so it is reused without another
            // refresh call.
            if (cachedAccess != null && cachedAccess != originalAccess) {
                return originalRequest.newBuilder()
                    .header("Authorization", "Bearer $cachedAccess")
                    .build()
            }
            val refresh = runBlocking { tokenStore.refreshToken() } ?: return null
            val body = json.encodeToString(RefreshBody.serializer(), RefreshBody(refresh))
                .toRequestBody("application/json".toMediaType())
            val refreshRequest = Request.Builder()
                .url("${baseUrlProvider.baseUrl}api/client/auth/refresh")
                .post(body)
                .build()
            // Network errors give null, leaving the original failed response to the caller.
            val refreshResponse = runCatching { rawClient.newCall(refreshRequest).execute() }.getOrNull() ?: return null
            refreshResponse.use { r ->
                if (r.code == 401 || r.code == 403) {
                    runBlocking { tokenStore.clear() }
                    return null
                }
                if (!r.isSuccessful) return null
                // A missing or blank body cannot hold a token pair.
                val payload = r.body?.string()?.takeIf { it.isNotBlank() } ?: return null
                val pair = runCatching {
                    json.decodeFromString(ApiResponse.serializer(TokenPair.serializer()), payload).data
                }.getOrNull() ?: return null
                runBlocking { tokenStore.save(pair.accessToken, pair.refreshToken) }
                return originalRequest.newBuilder()
                    .header("Authorization", "Bearer ${pair.accessToken}")
                    .build()
            }
        }
    }

    /**
     * Counts the chain of earlier responses; for example, a response with one prior response
     * returns 1.
     */
    private fun retryCount(response: Response): Int {
        var count = 0
        var current = response.priorResponse
        while (current != null) {
            count++
            current = current.priorResponse
        }
        return count
    }
}
