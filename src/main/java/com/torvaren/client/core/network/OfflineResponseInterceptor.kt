package com.torvaren.client.core.network

import android.util.Log
import com.torvaren.client.core.storage.OfflineCache
import java.io.IOException
import java.net.HttpURLConnection
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Кеширует успешные ответы на GET-запросы выбранных эндпоинтов и
 * отдаёт их, когда сервер недоступен.
 */
class OfflineResponseInterceptor @Inject constructor(
    private val cache: OfflineCache
) : Interceptor {

    private companion object {
        const val TAG = "OfflineResponse"

        /** Пути, ответы на которые пишутся в кэш. */
        val CACHED_PATHS = setOf(
            "/api/client/me",
            "/api/client/tabs",
        )

        /** Максимальный размер тела ответа, сохраняемого в кэш. */
        const val MAX_BODY_BYTES = 256 * 1024L

        val JSON = "application/json; charset=utf-8".toMediaType()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath

        // Other methods and paths bypass caching entirely.
        if (request.method != "GET" || path !in CACHED_PATHS) {
            return chain.proceed(request)
        }

        // Only IOException triggers the fallback; an HTTP error status such as 500 is returned as
        // is and never replaced by the cache.
        try {
            // --- Пробуем сходить в сеть. При успехе тихо сохраняем
            // тело в кэш и отдаём свежий ответ.
            val fresh = chain.proceed(request)
            if (fresh.isSuccessful) {
                // A failure while caching is swallowed so it never breaks the live response.
                runCatching {
                    // peekBody copies at most MAX_BODY_BYTES without consuming the stream, so the
                    // caller can still read the full body of fresh.
                    val body = fresh.peekBody(MAX_BODY_BYTES).string()
                    cache.saveResponse(path, body)
                }
            }
            return fresh
        } catch (e: IOException) {
            // --- Сервер недоступен: отдаём последний сохранённый ответ
            val cached = runCatching { cache.response(path) }.getOrNull()
            // With nothing cached, or when reading the cache throws, the original network error
            // propagates.
            if (cached == null) {
                // --- Кэша нет — пробрасываем исходное исключение
                throw e
            }
            Log.w(TAG, "$path: сервер недоступен (${e.message}) — отдаём сохранённый ответ")
            // The synthetic 200 differs from a real one only by its message text.
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(HttpURLConnection.HTTP_OK)
                .message("OK (offline cache)")
                .body(cached.toResponseBody(JSON))
                .build()
        }
    }
}
