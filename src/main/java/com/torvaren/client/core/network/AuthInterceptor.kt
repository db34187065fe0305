/*
 * Attaches the stored access token as a bearer Authorization header to every outgoing request
 * while a token is present.
 */
package com.torvaren.client.core.network

import com.torvaren.client.core.storage.TokenStore
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <access token>` while the user is signed in.
 */
class AuthInterceptor @Inject constructor(
    private val tokenStore: TokenStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Blocks the OkHttp thread while the token is read; with no token the request goes out
        // unchanged.
        val token = runBlocking { tokenStore.accessToken() } ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
