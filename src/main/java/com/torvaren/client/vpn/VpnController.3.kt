package com.torvaren.client.vpn

import android.util.Log
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.storage.LastLocationStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class VpnController @Inject constructor(
    private val lastLocationStore: LastLocationStore
) {
    internal val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)

    /** Последняя успешно подключённая локация (сохраняется в lastLocationStore). */
    private val _selectedLocationId = MutableStateFlow(lastLocationStore.selectedLocationId())

    /** Короткие сообщения для показа юзеру (напр. «Сервер недоступен — переключили»): событие, не состояние. */
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 8)

    private var currentCountry: String? = null

    internal val connectMutex = Mutex()

    @Volatile internal var autoReconnect = false
    @Volatile internal var disconnectRequested = false
    /** true ⇒ сейчас идёт подключение к кандидату failover. */
    @Volatile private var failoverAttempt = false
    @Volatile internal var failoverPausedUntil: Pair<String, Long>? = null

    /**
     * Failover с упавшей локации на другую рабочую локацию того же раздела. Если рабочих нет —
     * ставим failover на паузу и ждём восстановления упавшей.
     */
    internal suspend fun failOverFrom(failedLocationId: String) {
        val locs = locationsOrCached()
        // VPN уже выключен — не поднимаем Reconnecting и не лезем в туннель.
        if (disconnectRequested) return
        val failed = locs.firstOrNull { it.id == failedLocationId }
        if (failed == null) {
            Log.w("VpnController", "переключение: локация $failedLocationId не найдена в списке — остаёмся")
            // Паузу ставим, только если список вообще есть (локации в нём просто не нашлось).
            if (locs.isNotEmpty()) pauseFailover(failedLocationId)
            // The degraded watch starts even when the list is empty and no pause was set.
            startDegradedWatch(failedLocationId)
            return
        }
        // Кандидаты — только рабочие локации того же раздела (tag), кроме упавшей; без необходимости докупать GB.
        val inSection = locs.filter { it.id != failedLocationId && it.tag == failed.tag && it.serverActive && !it.needsGbPurchase }
        // Сервер упавшей локации ещё отвечает по TCP через другую локацию с тем же IP?
        val serverUp = inSection.any { it.ip == failed.ip && it.port?.let { p -> tcpReachable(it.ip, p) } == true }
        // Сервер отвечает ⇒ сначала локации с его IP (другие протоколы), иначе — сначала другие серверы.
        val candidates = inSection.sortedBy { (it.ip == failed.ip) != serverUp }
        Log.w("VpnController", "переключение с «${failed.country}»: кандидатов ${candidates.size}, " +
            "сервер ${if (serverUp) "отвечает — сначала он же другим протоколом" else "не отвечает — сначала другие серверы"}")
        val giveUpNotice = "Сервер «${failed.country}» недоступен, других рабочих в разделе нет — ждём его восстановления"
        if (candidates.isEmpty()) {
            pauseFailover(failedLocationId, giveUpNotice)
            startDegradedWatch(failedLocationId)
            return
        }
        // Sent only when there is at least one candidate; the give-up paths above skip it.
        sendSlice(true)

        for (cand in candidates) {
            // Checked before each candidate, so a user disconnect stops the loop between attempts.
            if (disconnectRequested) return
            _state.value = VpnState.Reconnecting(failedLocationId, 1, "Сервер недоступен — переключаемся на ${cand.country}")
            _selectedLocationId.value = cand.id
            currentCountry = cand.country
            failoverAttempt = true
            // Stops runConnect from retrying on its own, so a dead candidate does not hold up the
            // next one.
            autoReconnect = false    // одна попытка на кандидата
            // connectMutex держим только на время подключения к кандидату.
            try {
                connectMutex.withLock { runConnect(cand.id, attempt = 1) }
            } finally {
                // Cleared even when runConnect throws or the coroutine is cancelled, so a later
                // normal connect is not treated as failover.
                failoverAttempt = false
            }

            val s = _state.value
            // A degraded connection, or one that ended on another location, counts as a failed
            // candidate.
            if (s is VpnState.Connected && s.locationId == cand.id && !s.degraded) {
                failoverPausedUntil = null
                lastLocationStore.save(cand.id, cand.country)
                Log.w("VpnController", "переключение: «${failed.country}» недоступна — работаем через «${cand.country}»")
                // tryEmit never suspends. If nobody is collecting or the 8-slot buffer is full,
                // the notice is lost.
                _notices.tryEmit("Сервер «${failed.country}» недоступен — переключили на «${cand.country}»")
                return
            }
            // не подключились — пробуем следующего кандидата
        }

        // Ни один кандидат не подключился — возвращаемся к упавшей локации и ждём её восстановления.
        if (disconnectRequested) return
        Log.w("VpnController", "переключение: рабочих локаций в разделе нет — ждём «${failed.country}»")
        pauseFailover(failedLocationId, giveUpNotice)
        // Points the selection back at the failed location, since the loop left it on the last
        // candidate tried.
        _selectedLocationId.value = failedLocationId
        currentCountry = failed.country
        _state.value = VpnState.Reconnecting(failedLocationId, 1, "Соединение восстанавливается")
        // Unlike the candidates, the fallback to the failed location may keep retrying.
        autoReconnect = true
        connectMutex.withLock { runConnect(failedLocationId, attempt = 1) }
    }

}
