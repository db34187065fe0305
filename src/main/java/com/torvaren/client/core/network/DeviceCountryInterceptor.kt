package com.torvaren.client.core.network

import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches `X-Device-Country` to every request when the device country is known.
 *
 * The runCatching is deliberate: if the country cannot be read, the request
 * goes out unchanged.
 */
class DeviceCountryInterceptor @Inject constructor(
    private val country: DeviceCountry,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A null code or a thrown exception from code() both fall through to the unmodified
        // request.
        val code = runCatching { country.code() }.getOrNull()
            ?: return chain.proceed(request)
        // header() replaces any existing X-Device-Country value rather than adding a second one.
        return chain.proceed(request.newBuilder().header(HEADER, code).build())
    }

    companion object {
        const val HEADER = "X-Device-Country"
    }
}
