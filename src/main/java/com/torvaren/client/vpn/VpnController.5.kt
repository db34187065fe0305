package com.torvaren.client.vpn

import android.util.Log
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.storage.OfflineCache
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@Singleton
class VpnController @Inject constructor(
    private val api: ClientApi,
    private val offlineCache: OfflineCache,
) {
    private var connectJob: Job? = null

    @Volatile
    private var disconnectRequested = false

    /**
     * With SupervisorJob, one failed job does not cancel the scope or the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Список локаций: с сервера, если он доступен. Если сервера нет —
     * берём сохранённый в телефон прошлый список.
     */
    internal suspend fun locationsOrCached(): List<LocationItem> =
        runCatching { api.getLocations().data ?: emptyList() }
            .onFailure { Log.w(TAG, "не удалось получить список локаций: ${it.message}") }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.also { runCatching { offlineCache.saveLocations(it) } }
            ?: run {
                // An empty server list is handled like a failed request, and the saved list is
                // used instead.
                val cached = cachedLocations() ?: emptyList()
                if (cached.isNotEmpty()) Log.w(TAG, "сервер недоступен — берём сохранённый список локаций")
                cached
            }

    // Одновременно идёт не больше одной предзагрузки; параллельный вызов просто выходит.
    private val prefetchMutex = Mutex()
    internal suspend fun prefetchWhitelistConfigs(items: List<LocationItem>) {
        // tryLock does not wait: if a prefetch is already running, this call returns at once.
        if (!prefetchMutex.tryLock()) return
        try {
            items.forEach { loc ->
                if (!loc.tag.equals("WHITELIST", ignoreCase = true) || !loc.serverActive) return@forEach
                if (loc.needsGbPurchase) return@forEach
                // If the saved time cannot be read it counts as 0, so the config is treated as
                // stale and fetched again.
                val saved = runCatching { offlineCache.configSavedAt(loc.id) }.getOrDefault(0L)
                // REFETCH_AFTER_MS is 6 × 3,600,000 ms, which is 21,600,000.
                if (System.currentTimeMillis() - saved < REFETCH_AFTER_MS) return@forEach
                val config = runCatching {
                    api.getLocationConfig(loc.id).data?.toString()
                }.getOrNull() ?: return@forEach
                runCatching { offlineCache.saveConfig(loc.id, config) }
                Log.i(TAG, "настройки «${loc.country}» сохранены на телефон — для подключения без сервера")
            }
        } finally {
            // Unlocking in finally frees the mutex even when the loop throws or is cancelled.
            prefetchMutex.unlock()
        }
    }

    /**
     * Each call cancels and waits for the previous connect job before running its own, so two
     * connect attempts never run at the same time.
     */
    internal fun startConnect(locationId: String) {
        disconnectRequested = false
        val previous = connectJob
        connectJob = scope.launch {
            previous?.cancelAndJoin()
            runConnect(locationId)
        }
    }
}

private const val TAG = "VpnController"

// Сохранённые настройки перезапрашиваются не чаще раза в 6 часов.
private const val REFETCH_AFTER_MS = 21_600_000L
