package com.torvaren.client.vpn

import android.util.Log
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.network.ApiException
import com.torvaren.client.core.storage.SettingsRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

@Singleton
class VpnController @Inject constructor(
    private val settingsRepo: SettingsRepository
) {
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected())

    @Volatile internal var autoReconnect: Boolean = false
    @Volatile internal var disconnectRequested: Boolean = false

    // Индекс текущего профиля в обойме ConnectionProfile.ladder: растёт, когда профиль
    // не дал трафика, и сбрасывается при переходе на UDP-локацию.
    @Volatile private var profileIndex: Int = 0
    // Тип профиля текущего подключения; "xray" учитывается при выборе UDP-запасного пути.
    @Volatile private var profileKind: String? = null

    /**
     * Both the app's own API error and a raw Retrofit HTTP error with code 404 count as the
     * location being gone.
     */
    private fun isLocationGone(t: Throwable): Boolean =
        ((t as? ApiException)?.httpCode == 404) ||
            ((t as? HttpException)?.code() == 404)

internal suspend fun handleConnectFailure(
        locationId: String,
        attempt: Int,
        reason: String,
        shownReason: String
    ) {
        if (autoReconnect) {
            if (disconnectRequested) return
            // Backoff doubles from 2 s with the shift capped at 4: attempt 1 → 2 s, 2 → 4 s, 3 → 8
            // s, 5 and later → 32 s, then held to 30 s. An attempt of 0 or less is coerced to
            // shift 0, so it also waits 2 s.
            val pauseMs = (2_000L shl (attempt - 1).coerceIn(0, 4)).coerceAtMost(30_000L)
            Log.w(TAG, "переподключение не удалось ($reason) — снова через ${pauseMs / 1_000} с")
            _state.value = VpnState.Reconnecting(locationId, attempt + 1, "Соединение восстанавливается")
            delay(pauseMs)
            // Both flags are checked again after the delay, because the user may have disconnected
            // or turned auto-reconnect off while this coroutine slept.
            if (autoReconnect && !disconnectRequested) runConnect(locationId, attempt + 1)
            return
        }

        // Профиль на этой точке обоймы не дал трафика — следующий коннект
        // стартует со следующей точки.
        val progressed = profileIndex < ConnectionProfile.ladder(1360).size - 1
        // The reason is matched on exact text, so changing the tunnel's failure message without
        // changing this string stops profile stepping and the UDP fallback.
        val noTraffic = reason == "Туннель не пропускает трафик" || reason.contains("timeout", true)
        // Stepping the profile does not count toward the attempt limit below; it only advances
        // while a later ladder entry exists.
        if (noTraffic && progressed) {
            profileIndex++
            Log.i(TAG, "профиль не дал трафика — пробуем следующий (#$profileIndex)")
            _state.value = VpnState.Reconnecting(locationId, attempt + 1, "Подбираем параметры сети")
            delay(500L)
            runConnect(locationId, attempt + 1)
            return
        }

        if (attempt >= 2) {
            // Все попытки исчерпаны. Если туннель не пропускал трафик —
            // пробуем UDP (Hysteria2/WireGuard).
            if (noTraffic) {
                if (switchToUdpFallback(locationId)) return
                finishWithError(shownReason); return
            }
            finishWithError(shownReason)
            return
        }
        _state.value = VpnState.Reconnecting(locationId, attempt + 1, shownReason)
        // Linear pause for the non-auto path: attempt 1 → 1.5 s. Only attempts below 2 reach here,
        // so the 15 s cap is not reached.
        delay((1_500L * attempt).coerceAtMost(15_000L))
        runConnect(locationId, attempt + 1)
    }

    // Туннель не пропустил трафик: пробуем другую активную локацию того же раздела
    // поверх UDP (Hysteria2/WireGuard). Возвращает true, если запустили такую попытку.
    internal suspend fun switchToUdpFallback(failedLocationId: String): Boolean {
        // Свой ключ — не серверная локация, UDP-запасного нет.
        if (OwnKeyIds.isOwn(failedLocationId)) return false
        // Настройки не прочитались — ничего не меняем.
        val settings = runCatching { settingsRepo.getSettings().first() }.getOrNull() ?: return false
        // Если автопереключение выключено, не трогаем выбор пользователя.
        if (!settings.autoFailover) {
            Log.i(TAG, "TCP-путь непроходим, но автопереключение выключено — не трогаем выбор")
            return false
        }
        val all = locationsOrCached()
        val failed = all.firstOrNull { it.id == failedLocationId }
        // Запасной UDP-путь ищем в том же разделе, что и упавшая локация.
        val section = failed?.tag
        val pool = all
            .filter { it.serverActive && it.id != failedLocationId && !it.needsGbPurchase }
            .filter { section == null || it.tag == section }

        val failedProto = failed?.protocol?.uppercase()
        val failedIsUdp = failedProto == "HYSTERIA2" || failedProto == "WIREGUARD"
        // Если не прошёл уже UDP (или локация неизвестна вне xray), уходим на другую
        // локацию, только когда сервер действительно лежит.
        val udpAlreadyFailed = failedIsUdp || (failed == null && profileKind != "xray")
        if (udpAlreadyFailed) {
            if (failed == null) {
                Log.i(TAG, "подключение по UDP не удалось, а сервер не лежит (или его нет в списке) — другую локацию не берём")
                return false
            }
            // After a UDP failure, moving to another location is only justified when the server
            // itself is down, not when the network path is.
            if (!serverDown(failed)) {
                Log.i(TAG, "подключение по UDP не удалось, а сервер не лежит (или его нет в списке) — другую локацию не берём")
                return false
            }
        }
        val udpPool = pool.filter {
            val p = it.protocol?.uppercase()
            p == "HYSTERIA2" || p == "WIREGUARD"
        }
        // Когда сеть блокирует протокол, сначала пробуем ту же страну поверх UDP.
        val udp = udpPool.sortedBy {
            // Same-country locations go first only when the cause looks like a blocked protocol.
            // When the server is down, the sort key is 1 for every entry, so the pool order is
            // kept.
            if (!udpAlreadyFailed && it.country == failed?.country) 0 else 1
        }.firstOrNull() ?: return false
        Log.i(TAG, "переходим на UDP-протокол: ${udp.country} (${udp.protocol})")
        _state.value = VpnState.Reconnecting(
            failedLocationId, 1,
            if (udpAlreadyFailed) "Сервер недоступен — переключаемся на ${udp.country}"
            else "Сеть блокирует протокол — пробуем другой"
        )
        // The new location starts from the first profile rather than inheriting the index that was
        // exhausted on the failed one.
        profileIndex = 0
        connectTo(udp.id, udp.country)
        return true
    }

internal companion object {
        const val TAG = "VpnController"
    }
}
