package com.torvaren.client.vpn

import android.content.Context
import android.net.VpnService
import android.util.Log
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.VpnState.Connecting.Stage
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.domain.settings.PerAppMode
import com.torvaren.client.core.domain.settings.RoutingMode
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.toApiException
import com.torvaren.client.core.storage.LastLocationStore
import com.torvaren.client.core.storage.OfflineCache
import com.torvaren.client.core.storage.PerAppStore
import com.torvaren.client.core.storage.SettingsRepository
import com.torvaren.client.vpn.own.OwnKeysRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

@Singleton
class VpnController @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val api: ClientApi,
    internal val settingsRepo: SettingsRepository,
    internal val wireGuardRunner: WireGuardRunner,
    private val perAppStore: PerAppStore,
    private val lastLocationStore: LastLocationStore,
    internal val offlineCache: OfflineCache,
    private val ownKeys: OwnKeysRepository
) {

    internal val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)

    private val _selectedLocationId = MutableStateFlow<String?>(null)

    /** Страна текущей локации — уходит в [VpnState.Connected]. */
    private var currentCountry: String = ""

    private val profileStore = ProfileStore(context)

    private val sessionStore = SessionSnapshotStore(context)

    /** Тип активного туннеля: `hy2`/`wg`/`xray` ([runConnect]) — ключ для хранилища профилей. */
    @Volatile private var profileKind: String = ""

    /**
     * Последний полученный серверный конфиг (locationId → raw JSON).
     * Запасной вариант, если при подключении сеть недоступна.
     */
    @Volatile internal var lastConfig: Pair<String, String>? = null

    /** Локация текущей сессии — заполняется в runConnect. */
    private var sessionLocationId: String? = null

    /** Остаток пакета в байтах; null — без квоты. */
    @Volatile private var sessionQuotaRemaining: Long? = null

    @Volatile private var reportedBytes: Long = 0L

    /** Начало текущего учётного периода. */
    @Volatile private var sliceStartMillis: Long = 0L

    private var sessionStartMillis: Long = 0L

    /** Случайный ключ сессии, новый на каждое подключение. */
    @Volatile private var sessionKey: String? = null

    /** Ссылка активного xray-туннеля. */
    @Volatile internal var activeShareUri: String? = null
    @Volatile private var isHy2Location: Boolean = false
    
    private var lastBytesIn: Long = 0L
    private var lastBytesOut: Long = 0L
    
    @Volatile internal var coreUp: Boolean = false
    /** Причина, если ядро упало при старте. */
    @Volatile internal var coreFailure: String? = null
    /** Ядро работает в деградированном режиме. */
    @Volatile internal var coreDegraded: Boolean = false
    /** Режим сеанса прямо сейчас: [Core.NONE] — отключён. */
    @Volatile private var activeCore: Core = Core.NONE

    internal enum class Core { NONE, WIREGUARD, LIBXRAY }

    /** Попытка при переключении на другую локацию: ошибка пользователю не показывается. */
    @Volatile private var failoverAttempt: Boolean = false
    /** Идёт смена туннеля. */
    @Volatile private var switching: Boolean = false
    /** Идёт авто-переподключение. */
    @Volatile internal var autoReconnect = false

    @Volatile private var awaitingTrafficBaseline: Boolean = false

    /** Индекс текущего профиля в лестнице [ConnectionProfile.ladder]. */
    @Volatile private var profileIndex: Int = 0

    /** Профиль текущего подключения. */
    @Volatile private var activeProfile: ConnectionProfile? = null

    /** Одна попытка подключения к локации [locationId]; [attempt] — номер попытки. */
    internal suspend fun runConnect(locationId: String, attempt: Int) {
        try {
            val settings = settingsRepo.getSettings().first()
            // Лестница профилей подключения строится от MTU из настроек.
            val ladder = ConnectionProfile.ladder(settings.mtu)
            _state.value = VpnState.Connecting(Stage.PREPARE)
            val consent = withContext(Dispatchers.Main) { VpnService.prepare(context) }
            // consent == null → разрешение уже выдано.
            if (consent != null) {
                _state.value = VpnState.Error("VPN-разрешение не получено")
                return
            }
            _state.value = VpnState.Connecting(Stage.FOREGROUND)
            _state.value = VpnState.Connecting(Stage.TUN)
            // Свой ключ → конфиг собирается на устройстве, сеть к серверу не нужна.
            val own = if (OwnKeyIds.isOwn(locationId)) {
                ownKeys.find(locationId)?.second ?: throw OwnKeyMissingException()
            } else null
            // Для своего ключа заголовком служит имя сервера.
            if (own != null && currentCountry.isBlank()) {
                currentCountry = own.name
            }
            // An own key needs no server config; the empty JSON object yields a blank WireGuard
            // config, so own keys always take the libxray path.
            val config = if (own != null) "{}" else try {
                val r = api.getLocationConfig(locationId)
                val json = r.data ?: error(r.error ?: "config error")
                (json.toString()).also {
                    lastConfig = locationId to it
                    // Сбой записи в кэш не мешает подключению.
                    runCatching { offlineCache.saveConfig(locationId, it) }
                }
            } catch (t: IOException) {
                // Сети нет: берём конфиг из памяти или из офлайн-кэша.
                val cached = lastConfig?.takeIf { it.first == locationId }?.second
                    ?: runCatching { offlineCache.config(locationId) }.getOrNull()
                if (cached != null) {
                    Log.w(
                        "VpnController",
                        "конфиг локации не получен (${t.message}) — подключаемся по сохранённому",
                    )
                    cached
                } else throw t
            }
            val wg = extractWgClientConfig(config)
            // WireGuard — только когда сервер выдал wg-конфиг и раннер подключён.
            val preferWg = wg.isNotBlank() && WireGuardRunner.RUNNING_ATTACHED
            // Конфиг своего ключа не патчится под обход RU.
            val effective = if (own != null) config else patchConfigForRuBypass(config, settings)
            val shareUri = own?.link ?: extractShareUri(config)
            // xray-JSON своего ключа; у обычных локаций пусто.
            val storeJson = own?.xrayConfig.orEmpty()
            val quotaRemaining = extractQuotaRemaining(config)
            val adBlock = if (settings.adBlockEnabled) extractAdBlockDns(config) else ""
            profileKind = when {
                preferWg -> "wg"
                shareUri.startsWith("hysteria2://") || shareUri.startsWith("hy2://") -> "hy2"
                else -> "xray"
            }
            // Первая попытка начинает с запомненного для этого типа профиля.
            if (attempt == 1) profileIndex = profileStore.startIndex(profileKind)
            // Clamped so a stored index from a longer ladder, or a negative one, cannot go out of
            // bounds; for example index 7 on a 4-step ladder picks the last step.
            val profile = ladder[profileIndex.coerceIn(0, ladder.lastIndex)]
            activeProfile = profile
            Log.i("VpnController", "профиль подключения: ${profile.name} [$profileKind] " +
                "(mtu=${profile.mtu}, mss=${profile.mss}, v6=${profile.captureIpv6}, " +
                "fp=${profile.fingerprint ?: "как в настройках"}, дробление REALITY=${profile.fragmentReality})")
            _state.value = VpnState.Connecting(Stage.CORE)
            // Set before teardown and cleared on both the success and the catch path, so it never
            // stays true after this call returns.
            switching = true
            val targetCore = if (preferWg) Core.WIREGUARD else Core.LIBXRAY
            // The previous tunnel is torn down before the new core is recorded, so the target core
            // is known but activeCore still names the old one during teardown.
            teardownActiveTunnel(targetCore)
            activeCore = targetCore
            if (preferWg) {
                // Global routing ignores the per-app setting and sends every app through WireGuard
                // with an empty package set.
                val wgMode = if (settings.routingMode == RoutingMode.GLOBAL) PerAppMode.ALL
                    else settings.perAppMode
                val wgPkgs = when (wgMode) {
                    PerAppMode.INCLUDE -> perAppStore.included.value
                    PerAppMode.EXCLUDE -> perAppStore.excluded.value
                    PerAppMode.ALL -> emptySet()
                }
                wireGuardRunner.start(context, wg, wgMode.name, wgPkgs, adBlock) { dIn, dOut ->
                    publishTraffic(dIn.toLong(), dOut.toLong())
                }
                // Ждём, пока WireGuard запустится или сообщит об ошибке.
                val result = withTimeoutOrNull(10_000) {
                    wireGuardRunner.state.filterNotNull().first()
                }
                if (result == null) {
                    throw IllegalStateException("WireGuard start timeout (>10s)")
                }
                if (result is WgState.Failed) {
                    throw IllegalStateException(result.reason)
                }
                // Ждём первого рукопожатия с сервером.
                val shook = withTimeoutOrNull(7_000) {
                    // Ready state alone is not enough: the tunnel counts as connected only after a
                    // live handshake within 7 s.
                    WireGuardRunner.handshake.filterNotNull().first { it.userAlive }
                    true
                }
                if (shook == null) throw IllegalStateException(
                    "WireGuard: сервер не отвечает (рукопожатие не прошло). " +
                    "Вероятно, провайдер блокирует WireGuard — попробуйте другой протокол."
                )
            } else {
                // Flags are reset before the service starts so results left over from a previous
                // session cannot end the wait loop early.
                coreUp = false
                coreFailure = null
                coreDegraded = false
                isHy2Location = shareUri.startsWith("hysteria2://") || shareUri.startsWith("hy2://")
                activeShareUri = shareUri
                startService(locationId, settings, effective, shareUri, adBlock, storeJson, own != null)
                // Ждём запуска ядра или его отказа.
                val started = withTimeoutOrNull(30_000) {
                    // Polls every 200 ms until the core reports start or failure; the enclosing
                    // timeout bounds this loop to 30 s.
                    while (!coreUp && coreFailure == null) delay(200)
                    true
                }
                // Checked before the timeout result so that a failure reported after the deadline
                // still surfaces with its own reason rather than the generic timeout text.
                coreFailure?.let { throw IllegalStateException(it) }
                if (started == null) throw IllegalStateException("Ядро не запустилось за 30 с")
            }
            switching = false
            val now = System.currentTimeMillis()
            sessionStartMillis = now
            sessionLocationId = locationId
            // Zero or negative remaining quota is stored as null, which means no quota for this
            // session.
            sessionQuotaRemaining = quotaRemaining?.takeIf { it > 0L }
            reportedBytes = 0L
            sliceStartMillis = now
            // A new random key per successful connect; the traffic counters and report slice are
            // reset together with it.
            sessionKey = UUID.randomUUID().toString()
            lastBytesIn = 0L
            lastBytesOut = 0L
            quotaRemaining?.let { Log.i("VpnController", "остаток пакета ГБ на сессию: $it Б") }
            awaitingTrafficBaseline = false
            autoReconnect = false
            // degraded is taken from the core flag, which the WireGuard path never sets, so it
            // reflects the libxray start only when that path ran.
            _state.value = VpnState.Connected(locationId, currentCountry, now, degraded = coreDegraded)
            if (coreDegraded) startDegradedWatch(locationId)
            // Снимок сессии сохраняется только для xray-туннеля.
            if (preferWg) sessionStore.clear() else saveSessionSnapshot()
            startPeriodicReporting()
            // The profile index is remembered only after a successful connect, so the next first
            // attempt for this kind starts from a step that worked.
            profileStore.remember(profileIndex, profileKind)
        } catch (t: Throwable) {
            switching = false
            // Cancellation is rethrown before any error handling so a cancelled connect never
            // shows an error or triggers a retry.
            if (t is CancellationException) throw t
            Log.w("VpnController", "connect attempt $attempt failed: ${t.message}")
            // Переключение на другую локацию: ошибку пользователю не показываем.
            if (failoverAttempt) {
                Log.w(
                    "VpnController",
                    "переключение: локация $locationId не подошла (${t.message})",
                )
                return
            }
            // Своего ключа больше нет на устройстве — сбрасываем выбор.
            if (t is OwnKeyMissingException) {
                // The saved location is cleared only when it is this one, so a different saved
                // choice survives.
                if (lastLocationStore.locationId == locationId) {
                    lastLocationStore.clear() // только если сохранена именно она
                }
                _selectedLocationId.value = null
                finishWithError("Ключ не найден — выберите другой сервер")
                return
            }
            val apiError = toApiException(t)
            if (apiError?.apiCode == "DEVICE_LIMIT_EXCEEDED") {
                finishWithError(
                    apiError.message ?: "Превышен лимит устройств",
                )
                return
            }
            // Локации больше нет — сбрасываем сохранённый выбор.
            if (isLocationGone(t) && lastLocationStore.locationId == locationId) {
                Log.i("VpnController",
                    "локация $locationId больше не существует — сбрасываем сохранённый выбор")
                lastLocationStore.clear()
                _selectedLocationId.value = null
                finishWithError("Локация недоступна — выберите другую")
                return
            }
            // 403 — доступ к локации закрыт, повтор не поможет.
            if (apiError?.httpCode == 403) {
                finishWithError(
                    apiError.message ?: "Доступ к локации закрыт",
                )
                return
            }
            val reason = t.message ?: "connect failed"
            // Понятный пользователю текст ошибки.
            val shown = connectErrorText(t, apiError)
            handleConnectFailure(locationId, attempt, reason, shown)
        }
    }

    internal companion object
}
