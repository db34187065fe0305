package com.torvaren.client.vpn

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.domain.settings.PerAppMode
import com.torvaren.client.core.domain.settings.RoutingMode
import com.torvaren.client.core.domain.settings.VpnSettings
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.SessionReportBody
import com.torvaren.client.core.network.SessionReportResult
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.core.storage.PerAppStore
import java.time.Instant
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class VpnController(
    private val context: Context,
    private val api: ClientApi,
    private val xrayRunner: XrayRunner,
    private val wireGuardRunner: WireGuardRunner,
    private val hysteria2Runner: Hysteria2Runner,
    private val perAppStore: PerAppStore,
    private val scope: CoroutineScope,
    private val sessionStore: SessionSnapshotStore,
) {

    enum class Core { NONE, WIREGUARD, LIBXRAY }

    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)

    /** страна подключённой локации */
    private var currentCountry: String? = null

    /** ядро подключено, но полезного трафика нет */
    @Volatile private var coreDegraded = false
    /** идёт stopVpn */
    @Volatile private var stopping = false
    private var degradedJob: Job? = null
    private var connectJob: Job? = null

    /** подключение/переключение уже идёт */
    @Volatile private var switching = false

    /** авто-восстановление сессии; уходит в ядро как extra_stay_on_probe_fail */
    @Volatile
    private var autoReconnect = false

    /** пользователь инициировал отключение */
    @Volatile
    private var disconnectRequested = false

    /** профиль подключения: MTU, MSS, отпечаток TLS и т.п. */
    @Volatile
    private var activeProfile: ConnectionProfile? = null

    /** пауза авто-фоллбэка после отказа: (последний отказавший режим, до когда) */
    @Volatile
    private var failoverPausedUntil: Pair<String, Long>? = null

    @Volatile private var sessionKey: String? = null

    /** куда сейчас подключены — нужно, чтобы досылать тариф по ходу сессии */
    private var sessionLocationId: String? = null
    private var sessionStartMillis = 0L
    /** начало текущего сегмента трафика */
    @Volatile private var sliceStartMillis = 0L
    private var lastBytesIn = 0L
    private var lastBytesOut = 0L

    /** байты, уже отправленные в сегментах этой сессии — дельта считается от них */
    @Volatile private var reportedBytes = 0L
    private var reportJob: Job? = null

    /** последний лимит трафика с сервера (null — платформа его не объявила) */
    @Volatile private var sessionQuotaRemaining: Long? = null

    private fun startService(
        locationId: String,
        settingsModel: VpnSettings,
        configJson: String,
        shareUri: String,
        adBlockDns: String,
        xrayJson: String,
        external: Boolean,
    ) {
        val intent = Intent(context, SingBoxService::class.java).apply {
            putExtra("extra_config", configJson)
            putExtra("extra_share_uri", shareUri)
            putExtra("extra_xray_json", xrayJson)
            putExtra("extra_external", external)
            putExtra("extra_location_id", locationId)
            putExtra("extra_country", currentCountry)
            val profile = activeProfile
            putExtra("extra_mtu", profile?.mtu ?: settingsModel.mtu)
            putExtra("extra_mss", profile?.mss ?: 1300)
            putExtra("extra_capture_v6", profile?.captureIpv6 ?: true)
            putExtra("extra_fragment_reality", profile?.fragmentReality ?: false)
            putExtra("extra_ipv6", settingsModel.ipv6Enabled)
            putExtra("extra_block_dns_leak", settingsModel.dnsCustomEnabled && settingsModel.blockDnsLeak)
            putExtra("extra_dns_primary", if (settingsModel.dnsCustomEnabled) settingsModel.dnsPrimary else "")
            putExtra("extra_dns_secondary", if (settingsModel.dnsCustomEnabled) settingsModel.dnsSecondary else "")
            putExtra("extra_adblock_dns", adBlockDns)
            putExtra("extra_kill_switch", settingsModel.killSwitch)
            putExtra("extra_stay_on_probe_fail", autoReconnect)
            putExtra("extra_bypass_lan", settingsModel.bypassLan)
            putExtra("extra_bypass_ru", settingsModel.bypassRu)
            putExtra(
                "extra_tls_fingerprint",
                profile?.fingerprint ?: settingsModel.tlsFingerprint.name.lowercase(),
            )
            putExtra("extra_log_level", settingsModel.logLevel.name)
            putExtra("extra_clear_proxy_on_stop", settingsModel.clearProxyOnStop)
            // при выключенных кастомных серверах — «SYSTEM»
            putExtra(
                "extra_dns_mode",
                if (settingsModel.dnsCustomEnabled) settingsModel.dnsMode.name else "SYSTEM",
            )
            // per-app: при глобальной маршрутизации — все приложения
            val mode = if (settingsModel.routingMode == RoutingMode.GLOBAL) PerAppMode.ALL else settingsModel.perAppMode
            putExtra("extra_per_app_mode", mode.name)
            putExtra(
                "extra_per_app_list",
                when (mode) {
                    PerAppMode.INCLUDE -> perAppStore.included.value
                    PerAppMode.EXCLUDE -> perAppStore.excluded.value
                    PerAppMode.ALL -> emptySet()
                }.toTypedArray(),
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Остановка VPN: гасит задачи подключения и ядра, затем шлёт финальный
     * отчёт о сессии.
     */
    fun stopVpn(reason: String, notifyCore: Boolean = true) {
        Log.i(LOG, "stopVpn reason=$reason")
        stopping = true
        disconnectRequested = true
        // любая остановка отключает авто-восстановление
        autoReconnect = false
        coreDegraded = false
        failoverPausedUntil = null
        switching = false
        connectJob?.cancel()
        connectJob = null
        degradedJob?.cancel()
        degradedJob = null
        if (notifyCore) {
            val stop = Intent(context, SingBoxService::class.java).apply {
                action = "com.torvaren.client.vpn.ACTION_STOP"
                putExtra("extra_stop_reason", reason)
            }
            runCatching { context.startService(stop) }
        }
        runCatching { wireGuardRunner.stop() }
        runCatching { xrayRunner.stop() }
        runCatching { hysteria2Runner.stop() }
        flushDnsCache()
        _state.value = VpnState.Disconnected
        reportFinishedSession()
        stopping = false
    }

    /** Периодический отчёт о трафике платформе. */
    private fun startPeriodicReporting() {
        reportJob?.cancel()
        reportJob = scope.launch {
            while (isActive) {
                delay(USAGE_REPORT_PERIOD)
                sendSlice(false)
            }
        }
    }

    /**
     * Отчёт о сессии платформе для тарифа. Шлём дельту за сегмент, а не
     * суммарный счётчик.
     */
    private suspend fun sendSlice(finalSegment: Boolean) {
        val location = sessionLocationId ?: return
        val sessionKeySnapshot = sessionKey
        val totalBytes = lastBytesIn + lastBytesOut
        val delta = totalBytes - reportedBytes
        val start = sliceStartMillis
        // граница сегмента — момент сборки, а не завершения запроса
        val nowMillis = System.currentTimeMillis()
        if (finalSegment) {
            sessionLocationId = null
            sessionStartMillis = 0L
            sessionQuotaRemaining = null
            reportedBytes = 0L
            sliceStartMillis = 0L
            sessionKey = null
            lastBytesIn = 0L
            lastBytesOut = 0L
            sessionStore.clear()
        } else {
            reportedBytes = totalBytes
            sliceStartMillis = nowMillis
            saveSessionSnapshot()
        }
        if (delta <= 0L || start <= 0L) return
        // по собственным ключам отчёт не шлём
        if (OwnKeyIds.isOwn(location)) return
        val body = SessionReportBody(
            locationId = location,
            bytes = delta.toString(),
            windowStart = Instant.ofEpochMilli(start).toString(),
            windowEnd = Instant.ofEpochMilli(nowMillis).toString(),
            sessionKey = sessionKeySnapshot,
        )
        val result = runCatching { api.reportSession(body) }
        val response = result.getOrNull()
        if (response != null) {
            val report: SessionReportResult? = response.data
            Log.i(LOG, "отчёт о трафике: $delta Б (final=$finalSegment)")
            if (report != null && report.quotaExceeded) {
                val quotaMessage = report.quotaMessage.userFacingOr("Лимит трафика исчерпан")
                Log.w(LOG, "quota exceeded: ${report.quotaReason} — $quotaMessage")
                // финальный сегмент приходит уже из stopVpn
                if (!finalSegment) stopVpn(STOP_REASON_QUOTA)
                _state.value = VpnState.Error(quotaMessage)
            }
        } else {
            Log.w(LOG, "session report failed: ${result.exceptionOrNull()?.message}")
            // откат: дельта уйдёт со следующим сегментом
            if (!finalSegment) {
                reportedBytes -= delta
                sliceStartMillis = start
                saveSessionSnapshot()
            }
        }
    }

    /** Финальный отчёт о сессии после остановки. */
    private fun reportFinishedSession() {
        reportJob?.cancel()
        reportJob = null
        scope.launch {
            sendSlice(true)
        }
    }

    fun reportState(new: VpnState) {
        _state.value = new
    }

    /** null — лимит не объявлен или не разобран */
    private fun extractQuotaRemaining(json: String): Long? {
        val key = "\"quotaRemainingBytes\""
        val keyIndex = json.indexOf(key)
        if (keyIndex < 0) return null
        val colon = json.indexOf(':', keyIndex + key.length).takeIf { it >= 0 } ?: return null
        val rest = json.substring(colon + 1).trimStart()
        if (rest.startsWith("null")) return null
        if (rest.startsWith("\"")) {
            val end = rest.indexOf('"', 1).takeIf { it >= 0 } ?: return null
            return rest.substring(1, end).toLongOrNull()
        }
        return rest.takeWhile { it.isDigit() }.toLongOrNull()
    }

    /** IPv4-адрес из ключа `adBlockDns`; поля нет — пустая строка */
    private fun extractAdBlockDns(json: String): String =
        Regex("\"adBlockDns\"\\s*:\\s*\"([0-9]{1,3}(?:\\.[0-9]{1,3}){3})\"").find(json)?.groupValues?.get(1) ?: ""

    /** Значение ключа `shareUri` с раскодированными `\/` и `\"`; нет ключа — пустая строка. */
    private fun extractShareUri(json: String): String {
        val key = "\"shareUri\""
        val i = json.indexOf(key)
        if (i < 0) return ""
        val colon = json.indexOf(':', i + key.length)
        if (colon < 0) return ""
        val start = json.indexOf('"', colon + 1)
        if (start < 0) return ""
        var end = start + 1
        while (end < json.length && (json[end] != '"' || json[end - 1] == '\\')) end++
        if (end >= json.length) return ""
        return json.substring(start + 1, end).replace("\\/", "/").replace("\\\"", "\"")
    }

    /**
     * Текст клиентского .conf из ключа `wgClientConfig` с раскодированными
     * JSON-эскейпами; пустая строка, если ключа нет или он null.
     */
    private fun extractWgClientConfig(json: String): String {
        val key = "\"wgClientConfig\""
        val i = json.indexOf(key)
        if (i < 0) return ""
        val colon = json.indexOf(':', i + key.length)
        if (colon < 0) return ""
        // null — пустая строка
        val rest = json.substring(colon + 1).trimStart()
        if (rest.startsWith("null")) return ""
        val start = json.indexOf('"', colon + 1).takeIf { it >= 0 } ?: return ""
        var end = start + 1
        while (end < json.length && (json[end] != '"' || json[end - 1] == '\\')) end++
        if (end >= json.length) return ""
        // JSON-эскейпы строки — обратно в текст .conf
        return json.substring(start + 1, end)
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")
            .replace("\\/", "/")
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
    }

    private companion object {
        const val LOG = "VpnController"
        /** коды ответа, означающие потерю доступа */
        val ACCESS_LOST_CODES = setOf(403, 404)
        /** причина остановки при исчерпании трафика */
        const val STOP_REASON_QUOTA = "quota-exhausted"

        /** период досылки отчёта о трафике */
        const val USAGE_REPORT_PERIOD = 3 * 60 * 60_000L
    }
}
