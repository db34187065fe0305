package com.torvaren.client.vpn

import android.util.Log
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.network.toApiException
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.vpn.VpnController.Companion.TAG
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Следит за деградировавшим соединением: пока состояние — Connected с флагом
 * degraded для этой локации, периодически проверяет сеть телефона и сервер
 * локации и решает, ждать дальше, переподключиться или искать другую локацию.
 */
internal suspend fun VpnController.watchDegraded(locationId: String) {
    // Первая проверка — не сразу, а через 30 с. Дальше пауза между обращениями
    // к API растёт вдвое до потолка.
    delay(VpnController.DEGRADED_CHECK_AFTER_MS)
    // The pause starts at 30 s and doubles after each waitApi call up to five minutes: 30, 60,
    // 120, 240, then 300 s. It never resets inside this loop, so waits at the cap stay at five
    // minutes.
    var apiGapMs = VpnController.DEGRADED_CHECK_EVERY_MS
    while (true) {
        // Every pass re-reads the live state, so a disconnect, a switch to another location or
        // recovery from degraded ends the watch with no further action.
        val liveCur = _state.value as? VpnState.Connected ?: return
        if (!liveCur.degraded || liveCur.locationId != locationId) return

        // Без интернета у самого телефона проверять сервер бессмысленно — просто ждём.
        if (!phoneHasInternet()) {
            Log.i(TAG, "связи нет и у самого телефона — ждём сеть, локацию не меняем")
            // The no-internet branch uses a fixed 30 s delay and leaves apiGapMs unchanged, so
            // time offline does not grow the API backoff.
            delay(VpnController.DEGRADED_CHECK_EVERY_MS)
            continue
        }

        // Берём свежий конфиг локации с сервера.
        val fresh = runCatching { api.getLocationConfig(locationId) }
        val freshErr = fresh.exceptionOrNull()?.toApiException()
        // Only the codes listed in ACCESS_LOST_CODES stop the tunnel. Any other failure falls
        // through to the null config below and is retried.
        if (freshErr != null && freshErr.httpCode in VpnController.ACCESS_LOST_CODES) {
            Log.w(TAG, "связи нет, а сервер закрыл доступ (HTTP ${freshErr.httpCode}) — отключаемся")
            // Доступ к локации закрыт: гасим туннель и показываем ошибку.
            stopVpn(reason = "access-lost")
            _state.value = VpnState.Error(userFacingOr(freshErr.message, "Доступ к локации закрыт"))
            return
        }
        val freshJson = fresh.getOrNull()?.data?.toString()
        if (freshJson == null) {
            // Конфиг получить не удалось — ждём с растущей паузой.
            apiGapMs = waitApi(apiGapMs); continue
        }
        // The config is stored before the comparison so that the reconnect after break uses the
        // fresh one.
        lastConfig = locationId to freshJson
        runCatching { offlineCache.saveConfig(locationId, freshJson) }

        // Настройки локации на сервере сменились — выходим из цикла и переподключаемся.
        val freshUri = extractShareUri(freshJson)
        // A blank URI or an unknown active one never forces a reconnect. Only a real difference
        // between two known values does.
        if (freshUri.isNotBlank() && activeShareUri != null && freshUri != activeShareUri) {
            Log.w(TAG, "связи нет, а настройки локации на сервере поменялись — переподключаемся")
            // break is the only way out of the loop that reaches the reconnect code below. Every
            // other exit is a return.
            sendSlice(true); break
        }

        // Если настройки не прочитались, автопереключение считаем включённым.
        val autoFailover = runCatching { settingsRepo.settings.first().autoFailover }.getOrDefault(true)
        // A pause recorded for another location does not apply here, and a missing pause counts as
        // 0, which has always expired.
        val pausedFor = failoverPausedUntil?.takeIf { it.first == locationId }?.second ?: 0L
        if (!autoFailover || System.currentTimeMillis() < pausedFor) {
            // Автопереключение выключено или для этой локации временно приостановлено.
            Log.i(TAG, if (!autoFailover) "сервер локации не отвечает, автопереключение выключено — ждём"
                else "сервер локации не отвечает, рабочих запасных не было — ждём")
            apiGapMs = waitApi(apiGapMs); continue
        }
        // Локацию ищем сначала в кэше, затем в общем списке.
        val cachedLocs = cachedLocations() ?: emptyList()
        // If the location is in neither list, its server cannot be probed, so failover starts at
        // once.
        val giveUpHere = cachedLocs.find { it.id == locationId } ?: locationsOrCached().find { it.id == locationId }
        if (giveUpHere == null) {
            Log.w(TAG, "интернет у телефона есть, а сервер локации не отвечает — ищем другую локацию раздела")
            startFailover(locationId); return
        }
        if (serverDown(giveUpHere)) {
            Log.w(TAG, "интернет у телефона есть, а сервер локации не отвечает — ищем другую локацию раздела")
            startFailover(locationId); return
        }
        // Сервер локации отвечает — не переключаемся, ждём.
        Log.i(TAG, "туннель без связи, но сервер локации отвечает — не переключаем, ждём")
        apiGapMs = waitApi(apiGapMs)
    }

    // Сюда попадаем только после смены настроек локации: подключаемся заново.
    _state.value = VpnState.Reconnecting(locationId, attempt = 1, reason = VpnController.REASON_RECONNECTING)
    autoReconnect = true
    startConnect(locationId)
}

/** Ждёт [gapMs] и возвращает следующую паузу: вдвое больше, но не выше [VpnController.DEGRADED_CHECK_MAX_MS]. */
private suspend fun waitApi(gapMs: Long): Long {
    delay(gapMs)
    return (gapMs * 2).coerceAtMost(VpnController.DEGRADED_CHECK_MAX_MS)
}
