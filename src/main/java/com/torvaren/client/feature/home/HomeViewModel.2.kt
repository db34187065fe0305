package com.torvaren.client.feature.home

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Upstream stays active for 5 s after the last subscriber leaves, so a brief resubscribe reuses
 * it.
 */
private fun <T> Flow<T>.stateInWhileSubscribed(scope: CoroutineScope, initial: T): StateFlow<T> =
    stateIn(scope, SharingStarted.WhileSubscribed(5_000), initial)

// Интервал обновления живых данных подключения (мс).
private const val LIVE_REFRESH_MS = 120_000L

/** TCP-ping по 3 попыткам, возвращает медиану (ms) или null при недоступности. */
suspend fun tcpPing(host: String, port: Int, timeoutMs: Int): Int? = withContext(Dispatchers.IO) {
    val samples = mutableListOf<Int>()
    repeat(3) {
        val start = System.nanoTime()
        val ok = runCatching {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        }.isSuccess
        // Failed attempts add no sample, so the median covers only the connects that succeeded.
        if (ok) samples += ((System.nanoTime() - start) / 1_000_000L).toInt()
    }
    // Median of the successful samples. With two successes the index is 1, so the slower one is
    // returned; 12 and 40 ms gives 40.
    if (samples.isEmpty()) null else samples.sorted()[samples.size / 2]
}
