/*
 * Drives the VPN lifecycle from a location request to a running tunnel. It fetches a config from
 * the server or the offline cache, or uses an own key, then starts either the WireGuard runner or
 * the SingBoxService core process and publishes each stage in state. Failures go from runConnect's
 * catch into handleConnectFailure, which backs off, steps through the ConnectionProfile ladder, or
 * hands over to switchToUdpFallback. failOverFrom moves to other locations in the same section.
 * While a session is open, sendSlice reports traffic deltas per time slice, and
 * SessionSnapshotStore lets a restarted controller adopt a core that is still up. Many volatile
 * fields are shared between coroutines on scope and the callers of the public methods.
 */
package com.torvaren.client.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.util.Log
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.VpnState.Connecting.Stage
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.domain.settings.PerAppMode
import com.torvaren.client.core.domain.settings.RoutingMode
import com.torvaren.client.core.domain.settings.VpnSettings
import com.torvaren.client.core.network.ApiException
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.SessionReportBody
import com.torvaren.client.core.network.SessionReportResult
import com.torvaren.client.core.network.toApiException
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.core.network.userMessage
import com.torvaren.client.core.storage.LastLocationStore
import com.torvaren.client.core.storage.OfflineCache
import com.torvaren.client.core.storage.PerAppStore
import com.torvaren.client.core.storage.SettingsRepository
import com.torvaren.client.vpn.own.OwnKeysRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Координатор VPN. Держит состояние, публикует его в UI, дёргает сервер
 * и поднимает трафик через ядро WireGuard или Xray.
 */
@Singleton
class VpnController @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val api: ClientApi,
    internal val settingsRepo: SettingsRepository,
    private val xrayRunner: XrayRunner,
    internal val wireGuardRunner: WireGuardRunner,
    private val hysteria2Runner: Hysteria2Runner,
    private val perAppStore: PerAppStore,
    private val lastLocationStore: LastLocationStore,
    internal val offlineCache: OfflineCache,
    private val ownKeys: OwnKeysRepository,
) {
    /**
     * Records which tunnel engine is up. teardownActiveTunnel compares the previous and next value
     * to choose the longer settle. Only LIBXRAY sessions are written to SessionSnapshotStore, and
     * adoptRunningCore always marks the adopted core as LIBXRAY.
     */
    private enum class Core {
        NONE,
        WIREGUARD,
        LIBXRAY,
    }

    /**
     * All durations here are in milliseconds.
     */
    internal companion object {
        /**
         * handleConnectFailure doubles the first pause per attempt and caps it at the max: attempt
         * 1 gives 2000, 2 gives 4000, 3 gives 8000, 4 gives 16000, and attempt 5 gives 32000,
         * which is clamped to 30000.
         */
        const val AUTO_RECONNECT_FIRST_PAUSE_MS = 2000L
        const val AUTO_RECONNECT_MAX_PAUSE_MS = 30000L
        const val CANCEL_JOIN_TIMEOUT_MS = 1000L
        /**
         * runConnect polls the coreUp and coreFailure flags every 200 ms for up to this long,
         * which is at most 150 polls.
         */
        const val CORE_START_TIMEOUT_MS = 30000L
        const val CORE_SWITCH_SETTLE_MS = 1500L
        const val DEGRADED_CHECK_AFTER_MS = 30000L
        const val DEGRADED_CHECK_EVERY_MS = 30000L
        const val DEGRADED_CHECK_MAX_MS = 300000L
        /**
         * pauseFailover stores the current time plus this value (600000 ms, ten minutes) as the
         * deadline paired with the location id.
         */
        const val FAILOVER_RETRY_AFTER_MS = 600000L
        /**
         * Without autoReconnect, a failure at attempt 2 or later either ends in an error or hands
         * over to the UDP fallback, instead of another plain retry.
         */
        const val MAX_ATTEMPTS = 2
        const val REASON_BLOCKED_BY_KILL_SWITCH = "\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u2014 \u0442\u0440\u0430\u0444\u0438\u043a \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d (kill-switch). \u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f"
        const val REASON_CONNECT_FAILED = "\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435 \u0438\u043b\u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u0443\u044e \u043b\u043e\u043a\u0430\u0446\u0438\u044e."
        const val REASON_RECONNECTING = "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f"
        const val REASON_NEED_CONSENT = "VPN-\u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e"
        const val REASON_QUOTA_EXHAUSTED = "\u041f\u0430\u043a\u0435\u0442 \u0413\u0411 \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0441\u044f \u2014 \u043a\u0443\u043f\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c"
        const val REASON_TUNING = "\u041f\u043e\u0434\u0431\u0438\u0440\u0430\u0435\u043c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0441\u0435\u0442\u0438"
        const val REASON_UDP_FALLBACK = "\u0421\u0435\u0442\u044c \u0431\u043b\u043e\u043a\u0438\u0440\u0443\u0435\u0442 \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b \u2014 \u043f\u0440\u043e\u0431\u0443\u0435\u043c \u0434\u0440\u0443\u0433\u043e\u0439"
        const val REASON_WG_NO_HANDSHAKE = "WireGuard: \u0441\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442 (\u0440\u0443\u043a\u043e\u043f\u043e\u0436\u0430\u0442\u0438\u0435 \u043d\u0435 \u043f\u0440\u043e\u0448\u043b\u043e). \u0412\u0435\u0440\u043e\u044f\u0442\u043d\u043e, \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u0431\u043b\u043e\u043a\u0438\u0440\u0443\u0435\u0442 WireGuard \u2014 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b."
        /**
         * This is five minutes between non-final slices sent by startPeriodicReporting. The first
         * slice goes out only after one full interval.
         */
        const val REPORT_INTERVAL_MS = 300000L
        /**
         * stopVpn passes this value to SingBoxService as the stop reason when a quota runs out.
         */
        const val STOP_REASON_QUOTA = "quota-exhausted"
        const val TAG = "VpnController"
        const val TEARDOWN_SETTLE_MS = 250L
        const val TEARDOWN_TIMEOUT_MS = 6000L
        const val VPN_NETWORK_GONE_TIMEOUT_MS = 5000L
        const val WG_HANDSHAKE_TIMEOUT_MS = 7000L
        const val WHITELIST_PREFETCH_EVERY_MS = 21600000L

        val ACCESS_LOST_CODES = setOf(403, 404)

        /**
         * finishWithError checks the user-facing reason against this set. If a running core was
         * adopted and the reason is in it, the notice leaves the reason text out.
         */
        val GENERIC_ERRORS = setOf(
            REASON_CONNECT_FAILED,
            "\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435.",
            "\u0421\u0435\u0440\u0432\u0438\u0441 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435.",
            "\u0427\u0442\u043e-\u0442\u043e \u043f\u043e\u0448\u043b\u043e \u043d\u0435 \u0442\u0430\u043a. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435.",
        )
    }

    /** Активный профиль и его URI-ключ. */
    @Volatile private var activeProfile: ConnectionProfile? = null
    /**
     * Set only on the libxray path, just before startService, from the own-key link or the
     * config's shareUri.
     */
    @Volatile internal var activeShareUri: String? = null

    /**
     * When true, handleConnectFailure retries the same location with exponential backoff and does
     * not step profiles. startService also passes it to the core as EXTRA_STAY_ON_PROBE_FAIL.
     * reconnectAfterCoreDeath and failOverFrom's last resort set it. User connects, a successful
     * connect, stopVpn and finishWithError clear it.
     */
    @Volatile internal var autoReconnect: Boolean = false
    /**
     * Set when a core is adopted without a snapshot. The next publishTraffic then takes the
     * current counters as reportedBytes, so traffic from before the adoption is never sent as a
     * delta.
     */
    @Volatile private var awaitingTrafficBaseline: Boolean = false
    /**
     * startConnect and startFailover hand the previous job to the new one. stopVpn cancels
     * whatever job is current.
     */
    private var connectJob: Job? = null
    /**
     * Written by observeCoreIpc from core events. runConnect resets it before starting a core, and
     * its value becomes the degraded flag of the Connected state.
     */
    @Volatile private var coreDegraded: Boolean = false
    /**
     * A non-null value makes runConnect's wait loop stop and throw with this text.
     */
    @Volatile private var coreFailure: String? = null
    /**
     * runConnect clears it before startService and then polls it. It turns true on the CORE_UP and
     * CORE_DEGRADED events.
     */
    @Volatile private var coreUp: Boolean = false
    private var degradedJob: Job? = null
    /**
     * Set by stopVpn and cleared by startConnect. failOverFrom, handleConnectFailure and the
     * backoff checks stop as soon as they see it.
     */
    @Volatile private var disconnectRequested: Boolean = false
    /**
     * True only around each candidate's runConnect in failOverFrom. While it is set, a failed
     * attempt returns quietly so the next candidate can be tried.
     */
    @Volatile private var failoverAttempt: Boolean = false
    /**
     * Holds a location id and an epoch-millisecond deadline, or null when no pause is set.
     * connectTo, toggle and stopVpn clear it.
     */
    @Volatile internal var failoverPausedUntil: Pair<String, Long>? = null
    @Volatile private var isHy2Location: Boolean = false
    /**
     * The latest counters from publishTraffic. sendSlice sums these two to get the total it
     * compares with reportedBytes.
     */
    private var lastBytesIn: Long = 0L
    private var lastBytesOut: Long = 0L
    /**
     * The last config fetched, keyed by location id. runConnect uses it before the offline cache
     * when the fetch throws IOException.
     */
    @Volatile internal var lastConfig: Pair<String, String>? = null
    /**
     * An index into ConnectionProfile.ladder. runConnect clamps it to the ladder's range, and
     * handleConnectFailure increments it when a profile passed no traffic.
     */
    @Volatile private var profileIndex: Int = 0
    private var reportJob: Job? = null
    /**
     * The counter total already reported. The next slice sends the current total minus this value.
     */
    @Volatile private var reportedBytes: Long = 0L
    /**
     * A fresh UUID for each connect, sent with every slice so the server can group the slices of
     * one session.
     */
    @Volatile private var sessionKey: String? = null
    /**
     * Non-null while a session is open for reporting. A final sendSlice clears it, and sendSlice
     * does nothing while it is null.
     */
    private var sessionLocationId: String? = null
    /**
     * The bytes allowed for this session, taken from the config. Null disables the quota check in
     * publishTraffic.
     */
    @Volatile private var sessionQuotaRemaining: Long? = null
    private var sessionStartMillis: Long = 0L
    /**
     * The start of the slice not yet reported. Zero means there is no slice, and sendSlice then
     * sends nothing.
     */
    @Volatile private var sliceStartMillis: Long = 0L
    /**
     * True only while stopVpn runs. onCoreDied and onStoppedFromNotification ignore events while
     * it is set.
     */
    @Volatile private var stopping: Boolean = false
    /**
     * Set by runConnect from teardown until the core is up or the attempt fails. While it is set,
     * revoke, core death and notification stops are ignored.
     */
    @Volatile private var switching: Boolean = false

    /**
     * The SupervisorJob keeps one failing child from cancelling the other connect, report and
     * watch coroutines launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Kept internal so collaborators can write it directly, as reportState also does.
     */
    internal val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state

    // Текущий выбор локации переживает переоткрытие приложения —
    // его берём из сохранённого.
    private val _selectedLocationId = MutableStateFlow<String?>(lastLocationStore.locationId)
    val selectedLocationId: StateFlow<String?> = _selectedLocationId

    /** Разовые уведомления пользователю (не меняют состояние). */
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * extraBufferCapacity 8 lets tryEmit succeed without suspending while slow collectors lag by
     * up to eight notices. With no subscriber, a SharedFlow without replay drops what is emitted.
     */
    val notices: SharedFlow<String> = _notices

    /**
     * Starts from the stored country and is kept in step with selectedLocationId. startService
     * puts it into the core intent.
     */
    internal var currentCountry: String? = lastLocationStore.country
        private set

    /** Хранилище профиля. */
    private val profileStore = ProfileStore(context)

    /** Хранилище снимка сессии. */
    private val sessionStore = SessionSnapshotStore(context)

    /**
     * One of "wg", "hy2" or "xray". It keys profileStore's remembered start index, so each tunnel
     * type keeps its own working profile.
     */
    @Volatile private var profileKind: String = "xray"

    /**
     * failOverFrom holds it only for the duration of each candidate's runConnect.
     */
    internal val connectMutex = Mutex()

    @Volatile private var activeCore: Core = Core.NONE

    /**
     * prefetchWhitelistConfigs uses tryLock, so a second concurrent prefetch returns at once
     * instead of queueing.
     */
    private val prefetchMutex = Mutex()

    /**
     * The listener is registered and any running core is adopted inside the constructor, so state
     * already shows the live session before the event collector starts on the IO scope.
     */
    init {
        CoreIpc.listen(context)
        adoptRunningCore("\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 \u0437\u0430\u043f\u0443\u0449\u0435\u043d \u0437\u0430\u043d\u043e\u0432\u043e")
        scope.launch { observeCoreIpc() }
    }

    /**
     * If the state is Connected, the open session's final slice is sent in the background. The new
     * location and country are then persisted, autoReconnect and the failover pause are reset, and
     * the connect starts. connectToPreferredLocation and switchToUdpFallback also come through
     * here.
     */
    fun connectTo(locationId: String, country: String) {
        // Уже подключены — текущую сессию закрываем в фоне перед новой.
        if (_state.value is VpnState.Connected) {
            scope.launch { notifyServerDisconnect() }
        }
        _selectedLocationId.value = locationId
        currentCountry = country
        lastLocationStore.save(locationId, country)
        autoReconnect = false
        failoverPausedUntil = null
        startConnect(locationId)
    }

    /**
     * Changes the selection only while disconnected or in error, and never starts a connect.
     * During a connect or an open session the call is ignored.
     */
    fun select(locationId: String, country: String) {
        val s = _state.value
        if (s !is VpnState.Disconnected && s !is VpnState.Error) return
        _selectedLocationId.value = locationId
        currentCountry = country
        lastLocationStore.save(locationId, country)
    }

    /**
     * Same guard as select: the selection can only be cleared while idle or in error.
     */
    fun clearSelection() {
        val s = _state.value
        if (s !is VpnState.Disconnected && s !is VpnState.Error) return
        _selectedLocationId.value = null
        lastLocationStore.clear()
    }

    /**
     * From idle or error, it connects to the stored selection or picks a location in the
     * background. From Connecting or Reconnecting it cancels, and from Connected it stops. The two
     * stop reasons are passed on to the core.
     */
    fun toggle() {
        when (_state.value) {
            VpnState.Disconnected, is VpnState.Error -> {
                val id = _selectedLocationId.value
                autoReconnect = false
                failoverPausedUntil = null
                if (id != null) {
                    startConnect(id)
                } else {
                    // Локация не выбрана — подбираем её в фоне.
                    scope.launch { connectToPreferredLocation() }
                }
            }
            is VpnState.Connecting, is VpnState.Reconnecting -> stopVpn("user-cancel")
            is VpnState.Connected -> stopVpn("user-stop")
        }
    }

    /** Routes the core process's events (CoreIpc) into the controller. */
    private suspend fun observeCoreIpc() {
        // Runs for the life of scope. Each event updates the core flags that runConnect polls, or
        // forwards to the matching handler.
        CoreIpc.events.collect { e ->
            when (e.action) {
                CoreIpc.EVENT_CORE_UP -> {
                    coreUp = true
                    coreDegraded = false
                    (_state.value as? VpnState.Connected)?.takeIf { it.degraded }?.let { _state.value = it.copy(degraded = false) }
                }
                CoreIpc.EVENT_CORE_DEGRADED -> {
                    coreUp = true
                    coreDegraded = true
                    (_state.value as? VpnState.Connected)?.let {
                        _state.value = it.copy(degraded = true)
                        // startDegradedWatch keeps a single watcher, so repeated degraded events
                        // do not stack.
                        startDegradedWatch(it.locationId)
                    }
                }
                // A blank reason becomes the generic connect failure, so the wait loop in
                // runConnect always gets a non-blank message to throw.
                CoreIpc.EVENT_CORE_FAILED -> coreFailure = e.reason.ifBlank { REASON_CONNECT_FAILED }
                CoreIpc.EVENT_CORE_STOPPED ->
                    if (e.reason == SingBoxService.REASON_NOTIFICATION_STOP) onStoppedFromNotification() else onCoreDied()
                CoreIpc.EVENT_REVOKED -> reportRevoked()
                CoreIpc.EVENT_TRAFFIC -> publishTraffic(e.bytesIn, e.bytesOut)
            }
        }
    }

    /** Closes the previous session on the server: its last usage slice goes out as final. */
    private suspend fun notifyServerDisconnect() = sendSlice(true)

    /** The core died while connected: report the dead session, then reconnect with backoff. */
    private suspend fun reconnectAfterCoreDeath(locationId: String) {
        // The dead session is reported as final first, which clears its key and baseline before
        // startConnect opens a new session. autoReconnect then makes failures back off instead of
        // ending in an error.
        sendSlice(true)
        _state.value = VpnState.Reconnecting(locationId, 1, REASON_RECONNECTING)
        autoReconnect = true
        startConnect(locationId)
    }

    /** RU bypass in a sing-box config: .ru/.su/.рф domains go to its "direct" outbound. */
    private fun patchConfigForRuBypass(config: String, settings: VpnSettings): String = runCatching {
        if (!settings.bypassRu) return config
        val root = JSONObject(config)
        val route = root.optJSONObject("route") ?: return config
        val outs = root.optJSONArray("outbounds") ?: return config
        if ((0 until outs.length()).none { outs.optJSONObject(it)?.optString("tag") == "direct" }) return config
        val rules = JSONArray().put(
            JSONObject().put("domain_suffix", JSONArray().put("ru").put("su").put("xn--p1ai")).put("outbound", "direct"),
        )
        route.optJSONArray("rules")?.let { old -> for (i in 0 until old.length()) rules.put(old.get(i)) }
        root.put("route", route.put("rules", rules)).toString()
    }.getOrDefault(config)

    /**
     * Only active servers are considered. The first one whose protocol equals the default protocol
     * name, ignoring case, wins, and otherwise the first active one is used. For example, with
     * default WIREGUARD and [A: VLESS, B: WireGuard], B is chosen. An empty list ends in Error.
     */
    internal suspend fun connectToPreferredLocation() {
        _state.value = VpnState.Connecting(Stage.PREPARE)
        val pref = settingsRepo.settings.first()
        val wanted = pref.defaultProtocol.name

        // Only active servers are candidates; prefer one matching the configured protocol.
        val locations = locationsOrCached().filter { it.serverActive }
        if (locations.isEmpty()) {
            _state.value = VpnState.Error("Нет доступных локаций")
            return
        }
        val pick = locations.firstOrNull { it.protocol.equals(wanted, true) } ?: locations.first()
        Log.i(
            TAG,
            "локация не выбрана — берём ${pick.country} (${pick.protocol}) по настройке $wanted"
        )
        connectTo(pick.id, pick.country)
    }
    /**
     * Reconnects only when the death was unexpected: not during stopVpn or a tunnel switch, the
     * state is Connected, and a location is selected.
     */
    internal fun onCoreDied() {
        if (stopping || switching) return
        if (_state.value !is VpnState.Connected) return
        val id = _selectedLocationId.value ?: return
        Log.w(TAG, "процесс ядра умер вне нашей остановки — переподключаемся")
        scope.launch { reconnectAfterCoreDeath(id) }
    }

    /**
     * Own keys never get a watcher. A second call while a watcher is still active is ignored.
     */
    internal fun startDegradedWatch(locationId: String) {
        if (OwnKeyIds.isOwn(locationId)) return
        // Only one watchdog runs at a time.
        if (degradedJob?.isActive == true) return
        degradedJob = scope.launch { watchDegraded(locationId) }
    }

    /**
     * Both INTERNET and VALIDATED are required. No active network or no capabilities means false.
     */
    internal suspend fun phoneHasInternet(): Boolean = coroutineScope {
        runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return@runCatching false
            val caps = cm.getNetworkCapabilities(net) ?: return@runCatching false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.getOrElse { true } // can't tell → don't declare a phone outage
    }

    /**
     * A location without a port is probed on 443. Any probe result other than Ok counts as down.
     */
    internal suspend fun serverDown(loc: LocationItem): Boolean {
        val port = loc.port ?: 443
        val r = Reachability.probe(loc.ip, port, loc.protocol, loc.sni)
        Log.i(TAG, "сервер «${loc.country}» по проверке списка: $r")
        return r !is Reachability.Result.Ok
    }

    /**
     * Opens a plain TCP connection with a 1500 ms timeout and closes it at once. Any exception,
     * including a timeout, gives false.
     */
    internal suspend fun tcpReachable(host: String, port: Int): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            Socket().use { s ->
                s.connect(
                    InetSocketAddress(
                        host,
                        port
                    ), 1_500
                ); true
            }
        }.getOrDefault(false)
    }

    /**
     * The previous job is handed to failover, and the new job replaces connectJob, so stopVpn
     * cancels it like a normal connect.
     */
    internal fun startFailover(failedLocationId: String) {
        val prev = connectJob
        connectJob = scope.launch {
            failover(failedLocationId, prev)
        }
    }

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
            Log.w(TAG, "переключение: локация $failedLocationId не найдена в списке — остаёмся")
            // Паузу ставим, только если список вообще есть (локации в нём просто не нашлось).
            if (locs.isNotEmpty()) pauseFailover(failedLocationId)
            startDegradedWatch(failedLocationId)
            return
        }
        // Кандидаты — только рабочие локации того же раздела (tag), кроме упавшей; без необходимости докупать GB.
        val inSection = locs.filter { it.id != failedLocationId && it.tag == failed.tag && it.serverActive && !it.needsGbPurchase }
        // Сервер упавшей локации ещё отвечает по TCP через другую локацию с тем же IP?
        val serverUp = inSection.any { it.ip == failed.ip && it.port?.let { p -> tcpReachable(it.ip, p) } == true }
        // Сервер отвечает ⇒ сначала локации с его IP (другие протоколы), иначе — сначала другие серверы.
        val candidates = inSection.sortedBy { (it.ip == failed.ip) != serverUp }
        Log.w(TAG, "переключение с «${failed.country}»: кандидатов ${candidates.size}, " +
            "сервер ${if (serverUp) "отвечает — сначала он же другим протоколом" else "не отвечает — сначала другие серверы"}")
        val giveUpNotice = "Сервер «${failed.country}» недоступен, других рабочих в разделе нет — ждём его восстановления"
        if (candidates.isEmpty()) {
            pauseFailover(failedLocationId, giveUpNotice)
            startDegradedWatch(failedLocationId)
            return
        }
        // The failed session is closed before any candidate, so each candidate starts its own
        // session key and slice.
        sendSlice(true)

        for (cand in candidates) {
            if (disconnectRequested) return
            _state.value = VpnState.Reconnecting(failedLocationId, 1, "Сервер недоступен — переключаемся на ${cand.country}")
            _selectedLocationId.value = cand.id
            currentCountry = cand.country
            failoverAttempt = true
            autoReconnect = false    // одна попытка на кандидата
            // connectMutex держим только на время подключения к кандидату.
            try {
                connectMutex.withLock { runConnect(cand.id, attempt = 1) }
            } finally {
                failoverAttempt = false
            }

            val s = _state.value
            // Only a non-degraded Connected state on this exact candidate counts as success.
            // Anything else moves on to the next candidate.
            if (s is VpnState.Connected && s.locationId == cand.id && !s.degraded) {
                failoverPausedUntil = null
                lastLocationStore.save(cand.id, cand.country)
                Log.w(TAG, "переключение: «${failed.country}» недоступна — работаем через «${cand.country}»")
                _notices.tryEmit("Сервер «${failed.country}» недоступен — переключили на «${cand.country}»")
                return
            }
            // не подключились — пробуем следующего кандидата
        }

        // Ни один кандидат не подключился — возвращаемся к упавшей локации и ждём её восстановления.
        if (disconnectRequested) return
        Log.w(TAG, "переключение: рабочих локаций в разделе нет — ждём «${failed.country}»")
        pauseFailover(failedLocationId, giveUpNotice)
        _selectedLocationId.value = failedLocationId
        currentCountry = failed.country
        _state.value = VpnState.Reconnecting(failedLocationId, 1, REASON_RECONNECTING)
        autoReconnect = true
        connectMutex.withLock { runConnect(failedLocationId, attempt = 1) }
    }

    /**
     * The deadline is refreshed on every call. The notice is emitted only when the paused location
     * changes. For example, two give-ups in a row for location A emit the notice once.
     */
    private fun pauseFailover(locationId: String, notice: String? = null) {
        val first = failoverPausedUntil?.first != locationId
        failoverPausedUntil = locationId to (System.currentTimeMillis() + FAILOVER_RETRY_AFTER_MS)
        if (first && notice != null) _notices.tryEmit(notice)
    }

    /** "Disconnect" from the notification; ignored while stopping or switching. */
    internal fun onStoppedFromNotification() {
        if (stopping || switching) return
        if (_state.value is VpnState.Disconnected) return
        Log.i(TAG, "отключение из уведомления")
        stopVpn(SingBoxService.REASON_NOTIFICATION_STOP, false)
    }

    /**
     * Adopts a core that is already up and marks the session Connected.
     * Returns false when there is no running core to adopt.
     */
    internal fun adoptRunningCore(why: String): Boolean {
        val live = CoreIpc.liveStatus(context) ?: return false
        // The core keeps traffic blocked (kill-switch): nothing to adopt.
        if (live.state == CoreIpc.STATE_BLOCKED) {
            if (_state.value !is VpnState.Error) {
                _state.value = VpnState.Error(REASON_BLOCKED_BY_KILL_SWITCH)
            }
            return false
        }
        if (live.state != CoreIpc.STATE_UP) return false

        // The snapshot is used only if it was saved for this very core pid and location, so
        // session data from an earlier core process is not resumed.
        val snap = sessionStore.load()?.takeIf {
            it.corePid == live.pid && it.locationId == live.locationId
        }

        val now = System.currentTimeMillis()
        _selectedLocationId.value = live.locationId
        if (live.country.isNotBlank()) currentCountry = live.country
        lastLocationStore.save(live.locationId, currentCountry)

        activeCore = Core.LIBXRAY
        coreUp = true
        coreFailure = null
        isHy2Location = live.hy2

        // Resume the session saved for this core process, or start a fresh one.
        if (snap != null) {
            sessionStartMillis = snap.sinceMillis
            sessionKey = snap.sessionKey
            reportedBytes = snap.reportedBytes
            sliceStartMillis = snap.sliceStartMillis
            sessionQuotaRemaining = snap.quotaRemaining
            profileIndex = snap.profileIndex
            profileKind = snap.profileKind
            // With the input baseline equal to reportedBytes and output at zero, the first slice
            // after adoption has a delta of zero until publishTraffic brings fresh counters.
            lastBytesIn = snap.reportedBytes
            lastBytesOut = 0L
            awaitingTrafficBaseline = false
        } else {
            // A missing or zero core start time falls back to now.
            sessionStartMillis = live.upAt.takeIf { it > 0 } ?: now
            sessionKey = UUID.randomUUID().toString()
            reportedBytes = 0L
            sliceStartMillis = now
            sessionQuotaRemaining = null
            profileKind = if (live.hy2) "hy2" else "xray"
            profileIndex = profileStore.startIndex(profileKind)
            // Counters are unknown here; the first publishTraffic sets the baseline.
            lastBytesIn = 0L
            lastBytesOut = 0L
            awaitingTrafficBaseline = true
        }
        sessionLocationId = live.locationId
        coreDegraded = live.degraded
        _state.value = VpnState.Connected(
            locationId = live.locationId,
            country = currentCountry.orEmpty(),
            sinceMillis = sessionStartMillis,
            degraded = live.degraded,
        )
        if (live.degraded) startDegradedWatch(live.locationId)
        // The live pid is passed in, so the snapshot matches this process when it is adopted again
        // later.
        saveSessionSnapshot(corePid = live.pid)
        startPeriodicReporting()
        Log.i(TAG, "ядро уже работает ($why)" + " — «Подключено» к ${live.locationId}")
        return true
    }

    /**
     * Shows the connect error, unless a running core can be adopted: then that
     * connection is kept and a notice is emitted instead.
     */
    private fun finishWithError(reason: String) {
        autoReconnect = false
        val semantic = userFacingOr(reason, REASON_CONNECT_FAILED)
        // A reconnect failure while the core was running falls back to the existing connection.
        if (adoptRunningCore("переподключение не удалось: $reason")) {
            _notices.tryEmit(
                if (semantic in GENERIC_ERRORS) {
                    "Не удалось переподключиться — работает прежнее подключение"
                } else {
                    "Не удалось переподключиться: $semantic"
                },
            )
        } else {
            _state.value = VpnState.Error(semantic)
        }
    }

    /** Maps a connect failure to the text shown to the user. */
    private fun connectErrorText(error: Throwable, apiError: ApiException?): String {
        var message = REASON_CONNECT_FAILED
        if (apiError != null) {
            message = userMessage(apiError, message)
        } else if (error is IOException) {
            message = "Не получилось подключиться. Проверьте интернет и попробуйте позже."
        } else if (error.message == REASON_WG_NO_HANDSHAKE) {
            message = REASON_WG_NO_HANDSHAKE
        }
        return message
    }

    /**
     * Nothing is saved without an open session, a session key, or a pid. The pid is the one given
     * or, failing that, the one CoreIpc reports for the running core process.
     */
    private fun saveSessionSnapshot(corePid: Int? = null) {
        // Only libxray sessions are saved; the snapshot is matched by core pid when adopting.
        if (activeCore != Core.LIBXRAY) return
        val locationId = sessionLocationId ?: return
        val key = sessionKey ?: return
        val pid = corePid ?: (CoreIpc.coreProcessPid(context) ?: return)
        sessionStore.save(
            SessionSnapshotStore.Snapshot(
                corePid = pid,
                locationId = locationId,
                sinceMillis = sessionStartMillis,
                sessionKey = key,
                reportedBytes = reportedBytes,
                sliceStartMillis = sliceStartMillis,
                quotaRemaining = sessionQuotaRemaining,
                profileIndex = profileIndex,
                profileKind = profileKind,
            ),
        )
    }

    /** The VPN permission was revoked; ignored while a tunnel switch is in progress. */
    fun reportRevoked() {
        if (switching) {
            Log.i(TAG, "revoke ignored — tunnel switch in progress")
            return
        }
        stopVpn("revoked")
    }

    /**
     * Publishes the latest traffic counters into the Connected state and stops the
     * VPN once the session's remaining quota is used up.
     */
    fun publishTraffic(bytesIn: Long, bytesOut: Long) {
        lastBytesIn = bytesIn
        lastBytesOut = bytesOut
        if (awaitingTrafficBaseline) {
            reportedBytes = bytesIn + bytesOut
            awaitingTrafficBaseline = false
            // Persist the new baseline.
            saveSessionSnapshot()
        }
        val current = _state.value as? VpnState.Connected ?: return
        _state.value =
            current.copy(
                bytesIn = bytesIn,
                bytesOut = bytesOut,
            )

        // The quota is cleared before stopVpn so later counters cannot trigger a second stop. For
        // example, with 1000000 bytes remaining, 600000 in and 400000 out reaches the limit and
        // stops.
        val remaining = sessionQuotaRemaining ?: return
        if (bytesIn + bytesOut >= remaining) {
            sessionQuotaRemaining = null
            Log.w(TAG, "пакет ГБ исчерпан ($remaining Б) — отключаемся")
            stopVpn(STOP_REASON_QUOTA)
            // stopVpn has just set Disconnected, and this replaces it with the quota error that
            // stays on screen.
            _state.value = VpnState.Error(REASON_QUOTA_EXHAUSTED)
        }
    }

    /** Saves the location list to the offline cache. */
    fun rememberLocations(items: List<LocationItem>) {
        // An empty list is never written, so a failed fetch cannot wipe the cache.
        if (items.isEmpty()) return
        scope.launch { offlineCache.saveLocations(items) }
    }

    /** Reads the cached location list; null when it can't be read. */
    suspend fun cachedLocations(): List<LocationItem>? = try {
        offlineCache.locations()
    } catch (e: Throwable) {
        null
    }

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
                val cached = cachedLocations() ?: emptyList()
                if (cached.isNotEmpty()) Log.w(TAG, "сервер недоступен — берём сохранённый список локаций")
                cached
            }

    /**
     * Only active WHITELIST-tagged locations that need no GB purchase are refreshed. Each must
     * also be at least six hours since its last save, and a savedAt read failure counts as zero,
     * so the config is fetched. A failing location is skipped without stopping the loop.
     */
    internal suspend fun prefetchWhitelistConfigs(items: List<LocationItem>) {
        if (!prefetchMutex.tryLock()) return
        try {
            items.forEach { loc ->
                if (!loc.tag.equals("WHITELIST", ignoreCase = true) || !loc.serverActive) return@forEach
                if (loc.needsGbPurchase) return@forEach
                val saved = runCatching { offlineCache.configSavedAt(loc.id) }.getOrDefault(0L)
                // WHITELIST_PREFETCH_EVERY_MS is 6 × 3,600,000 ms, which is 21,600,000.
                if (System.currentTimeMillis() - saved < WHITELIST_PREFETCH_EVERY_MS) return@forEach
                val config = runCatching {
                    api.getLocationConfig(loc.id).data?.toString()
                }.getOrNull() ?: return@forEach
                runCatching { offlineCache.saveConfig(loc.id, config) }
                Log.i(TAG, "настройки «${loc.country}» сохранены на телефон — для подключения без сервера")
            }
        } finally {
            prefetchMutex.unlock()
        }
    }

    /**
     * disconnectRequested is cleared here so retry and failover loops started by this connect are
     * not stopped by an earlier stop. The new job receives the previous one.
     */
    internal fun startConnect(locationId: String) {
        disconnectRequested = false
        coreDegraded = false
        val previous = connectJob
        connectJob = scope.launch {
            connectAfter(previous, locationId)
        }
    }

    /**
     * Останавливает активное туннельное ядро и ждёт, пока предыдущий туннель погаснет.
     *
     * Если это переключение ядра (а не обычный коннект поверх активного), дополнительно ждёт
     * исчезновения VPN-сети из системы.
     */
    private suspend fun teardownActiveTunnel(nextCore: Core) {
        val previous = activeCore
        // WireGuard: останавливаем.
        runCatching { wireGuardRunner.stop() }
        // sing-box: останавливаем только если процесс жив и ещё не останавливается.
        val coreAlive = CoreIpc.coreProcessPid(context)?.let { !CoreIpc.isStopping(context, it) } == true
        if (coreAlive) {
            runCatching {
                context.startService(
                    Intent(context, SingBoxService::class.java).apply {
                        action = SingBoxService.ACTION_STOP
                        putExtra(SingBoxService.EXTRA_STOP_REASON, "switch")
                    },
                )
            }
        }
        // Ждём, пока предыдущее ядро погасло; по таймауту продолжаем дальше.
        withTimeoutOrNull(TEARDOWN_TIMEOUT_MS) { awaitTunnelSettled() }
            ?: Log.w(TAG, "teardown timeout — previous tunnel still holding TUN")

        // При смене ядра ждём, пока система уберёт VPN-сеть, и держим паузу подольше.
        if (previous != Core.NONE && previous != nextCore) awaitNoVpnNetwork()
        // Switching to a different core gets CORE_SWITCH_SETTLE_MS (1500 ms); a reconnect on the same
        // core, or a start from NONE, gets TEARDOWN_SETTLE_MS (250 ms).
        delay(if (previous != Core.NONE && previous != nextCore) CORE_SWITCH_SETTLE_MS else TEARDOWN_SETTLE_MS)
        // activeCore is reset only after the settle, and runConnect then sets the target core. The
        // JVM DNS cache is flushed so names resolved through the old tunnel are looked up again.
        activeCore = Core.NONE
        flushDnsCache()
    }

    /**
     * Checks every 50 ms for at most 5000 ms, which is about 100 checks. A timeout is only logged
     * and the teardown goes on.
     */
    private suspend fun awaitNoVpnNetwork() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        withTimeoutOrNull(VPN_NETWORK_GONE_TIMEOUT_MS) {
            // ждём исчезновения TRANSPORT_VPN
            while (vpnNetworkPresent(cm)) delay(50L)
            true
        } ?: Log.w(TAG, "предыдущий туннель не исчез за таймаут")
    }

    /** Есть ли в системе активная VPN-сеть прямо сейчас. */
    private fun vpnNetworkPresent(cm: ConnectivityManager?): Boolean {
        if (cm == null) return false
        return runCatching {
            cm.allNetworks.any { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }.getOrDefault(false)
    }

    /** Есть ли поднятый интерфейс `tun*` прямо сейчас. */
    private fun tunInterfacePresent(): Boolean =
        runCatching {
            java.net.NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .any { it.name.startsWith("tun") && it.isUp }
        }.getOrDefault(false)

    /** Сбрасывает JVM DNS-кэш. */
    private fun flushDnsCache() {
        runCatching {
            val cacheField = InetAddress::class.java.getDeclaredField("addressCache").apply { isAccessible = true }
            cacheField.get(null)?.let { cache -> cache.javaClass.getDeclaredMethod("clear").invoke(cache) }
        }
    }

    /** Одна попытка подключения к локации [locationId]; [attempt] — номер попытки. */
    internal suspend fun runConnect(locationId: String, attempt: Int) {
        try {
            val settings = settingsRepo.settings.first()
            // Лестница профилей подключения строится от MTU из настроек.
            val ladder = ConnectionProfile.ladder(settings.mtu)
            _state.value = VpnState.Connecting(Stage.PREPARE)
            // VpnService.prepare is called on the main thread. A non-null Intent means the user
            // must still grant permission, and this method only reports that as an error.
            val consent = withContext(Dispatchers.Main) { VpnService.prepare(context) }
            // consent == null → разрешение уже выдано.
            if (consent != null) {
                _state.value = VpnState.Error(REASON_NEED_CONSENT)
                return
            }
            _state.value = VpnState.Connecting(Stage.FOREGROUND)
            _state.value = VpnState.Connecting(Stage.TUN)
            // Свой ключ → конфиг собирается на устройстве, сеть к серверу не нужна.
            val own = if (OwnKeyIds.isOwn(locationId)) {
                // A missing own key throws OwnKeyMissingException, which the catch turns into
                // clearing the selection.
                ownKeys.find(locationId)?.second ?: throw OwnKeyMissingException()
            } else null
            // Для своего ключа заголовком служит имя сервера.
            if (own != null && currentCountry.isNullOrBlank()) {
                currentCountry = own.name
            }
            // An own key uses "{}" as its config, so every extract call below finds nothing: no
            // WireGuard, no quota, no adblock DNS.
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
                        TAG,
                        "конфиг локации не получен (${t.message}) — подключаемся по сохранённому",
                    )
                    cached
                } else throw t
            }
            val wg = extractWgClientConfig(config)
            // WireGuard — только когда сервер выдал wg-конфиг и раннер подключён.
            val preferWg = wg.isNotBlank() && WireGuardRunner.LIBRARY_PRESENT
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
            // A stored index out of range is clamped. For example, index 7 on a four-step ladder
            // uses index 3.
            val profile = ladder[profileIndex.coerceIn(0, ladder.lastIndex)]
            activeProfile = profile
            Log.i(TAG, "профиль подключения: ${profile.name} [$profileKind] " +
                "(mtu=${profile.mtu}, mss=${profile.mss}, v6=${profile.captureIpv6}, " +
                "fp=${profile.fingerprint ?: "как в настройках"}, дробление REALITY=${profile.fragmentReality})")
            _state.value = VpnState.Connecting(Stage.CORE)
            // switching is raised before teardown so the core's stop and revoke events during the
            // switch are ignored. Both the success path and the catch lower it.
            switching = true
            val targetCore = if (preferWg) Core.WIREGUARD else Core.LIBXRAY
            teardownActiveTunnel(targetCore)
            activeCore = targetCore
            if (preferWg) {
                // Global routing forces ALL, which sends an empty package set.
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
                val shook = withTimeoutOrNull(WG_HANDSHAKE_TIMEOUT_MS) {
                    WireGuardRunner.handshake.filterNotNull().first { it.userAlive }
                    true
                }
                if (shook == null) throw IllegalStateException(REASON_WG_NO_HANDSHAKE)
            } else {
                // The core flags are reset before startService so that an event from an earlier
                // core cannot end the wait below.
                coreUp = false
                coreFailure = null
                coreDegraded = false
                isHy2Location = shareUri.startsWith("hysteria2://") || shareUri.startsWith("hy2://")
                activeShareUri = shareUri
                startService(locationId, settings, effective, shareUri, adBlock, storeJson, own != null)
                // Ждём запуска ядра или его отказа.
                val started = withTimeoutOrNull(CORE_START_TIMEOUT_MS) {
                    while (!coreUp && coreFailure == null) delay(200)
                    true
                }
                // A failure is checked before the timeout, so a failure reason that arrived is
                // thrown even if the wait also ran out.
                coreFailure?.let { throw IllegalStateException(it) }
                if (started == null) throw IllegalStateException("Ядро не запустилось за 30 с")
            }
            // Each successful connect opens a new session: new key, reporting baseline zero, and
            // the slice starting now.
            switching = false
            val now = System.currentTimeMillis()
            sessionStartMillis = now
            sessionLocationId = locationId
            // Null means no quota for this session; zero or less is already used up.
            sessionQuotaRemaining = quotaRemaining
            reportedBytes = 0L
            sliceStartMillis = now
            sessionKey = UUID.randomUUID().toString()
            lastBytesIn = 0L
            lastBytesOut = 0L
            quotaRemaining?.let { Log.i(TAG, "остаток пакета ГБ на сессию: $it Б") }
            awaitingTrafficBaseline = false
            autoReconnect = false
            // degraded is taken from the core flag, reset when a connect starts; only the libxray
            // path sets it.
            _state.value = VpnState.Connected(locationId, currentCountry.orEmpty(), now, degraded = coreDegraded)
            if (coreDegraded) startDegradedWatch(locationId)
            // Снимок сессии сохраняется только для xray-туннеля.
            if (preferWg) sessionStore.clear() else saveSessionSnapshot()
            startPeriodicReporting()
            // The working profile index is stored per kind, so the next first attempt of this kind
            // starts from it.
            profileStore.remember(profileIndex, profileKind)
        } catch (t: Throwable) {
            switching = false
            // Cancellation from stopVpn or a newer connect is rethrown, so it never shows as a
            // connect failure.
            if (t is CancellationException) throw t
            Log.w(TAG, "connect attempt $attempt failed: ${t.message}")
            // Переключение на другую локацию: ошибку пользователю не показываем.
            if (failoverAttempt) {
                Log.w(
                    TAG,
                    "переключение: локация $locationId не подошла (${t.message})",
                )
                return
            }
            // Своего ключа больше нет на устройстве — сбрасываем выбор.
            if (t is OwnKeyMissingException) {
                // The stored location is cleared only if it is this own key, which keeps a
                // different saved choice.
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
                Log.i(TAG,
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
            // The raw message drives the retry logic in handleConnectFailure, and the mapped text
            // is what the user sees.
            val reason = t.message ?: "connect failed"
            // Понятный пользователю текст ошибки.
            val shown = connectErrorText(t, apiError)
            handleConnectFailure(locationId, attempt, reason, shown)
        }
    }

    /**
     * A 404 is recognised from either the app's ApiException or a Retrofit HttpException.
     */
    private fun isLocationGone(t: Throwable): Boolean =
        ((t as? ApiException)?.httpCode == 404) ||
            ((t as? HttpException)?.code() == 404)

/**
 * The branches are tried in order: autoReconnect backoff, then profile stepping, then giving up at
 * MAX_ATTEMPTS (with the UDP fallback when no traffic passed), then a linear retry. Each retry
 * calls runConnect with attempt plus one.
 */
internal suspend fun handleConnectFailure(
        locationId: String,
        attempt: Int,
        reason: String,
        shownReason: String
    ) {
        if (autoReconnect) {
            if (disconnectRequested) return
            val pauseMs = (AUTO_RECONNECT_FIRST_PAUSE_MS shl (attempt - 1).coerceIn(0, 4)).coerceAtMost(AUTO_RECONNECT_MAX_PAUSE_MS)
            Log.w(TAG, "переподключение не удалось ($reason) — снова через ${pauseMs / 1_000} с")
            _state.value = VpnState.Reconnecting(locationId, attempt + 1, REASON_RECONNECTING)
            delay(pauseMs)
            // Both flags are checked again after the pause, because stopVpn or a user connect may
            // have changed them during the delay.
            if (autoReconnect && !disconnectRequested) runConnect(locationId, attempt + 1)
            return
        }

        // Профиль на этой точке обоймы не дал трафика — следующий коннект
        // стартует со следующей точки.
        val progressed = profileIndex < ConnectionProfile.ladder(1360).size - 1
        // The reason is matched on the core's exact failure text; any other reason, unless it
        // mentions a timeout, skips profile stepping and the UDP fallback.
        val noTraffic = reason == SingBoxService.REASON_TUNNEL_DEAD || reason.contains("timeout", true)
        // Profile stepping has no attempt limit, so a no-traffic failure keeps stepping until the
        // last profile is reached.
        if (noTraffic && progressed) {
            profileIndex++
            Log.i(TAG, "профиль не дал трафика — пробуем следующий (#$profileIndex)")
            _state.value = VpnState.Reconnecting(locationId, attempt + 1, REASON_TUNING)
            delay(500L)
            runConnect(locationId, attempt + 1)
            return
        }

        // attempt 2 or higher ends here. Only a no-traffic failure tries the UDP fallback before
        // the error.
        if (attempt >= MAX_ATTEMPTS) {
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
        // The pause is 1500 ms times attempt, capped at 15000. With MAX_ATTEMPTS at 2, only
        // attempt 1 gets here, and it waits 1500 ms.
        delay((1_500L * attempt).coerceAtMost(15_000L))
        runConnect(locationId, attempt + 1)
    }

    // Туннель не пропустил трафик: пробуем другую активную локацию того же раздела
    // поверх UDP (Hysteria2/WireGuard). Возвращает true, если запустили такую попытку.
    internal suspend fun switchToUdpFallback(failedLocationId: String): Boolean {
        // Свой ключ — не серверная локация, UDP-запасного нет.
        if (OwnKeyIds.isOwn(failedLocationId)) return false
        // Настройки не прочитались — ничего не меняем.
        val settings = runCatching { settingsRepo.settings.first() }.getOrNull() ?: return false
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
            if (!udpAlreadyFailed && it.country == failed?.country) 0 else 1
        }.firstOrNull() ?: return false
        Log.i(TAG, "переходим на UDP-протокол: ${udp.country} (${udp.protocol})")
        _state.value = VpnState.Reconnecting(
            failedLocationId, 1,
            if (udpAlreadyFailed) "Сервер недоступен — переключаемся на ${udp.country}"
            else REASON_UDP_FALLBACK
        )
        // The profile index is reset because the ladder position of the failed location does not
        // apply to the new one.
        profileIndex = 0
        connectTo(udp.id, udp.country)
        return true
    }

    /**
     * Passes all connect parameters to SingBoxService as intent extras. Profile values override
     * the settings. Without a profile the defaults are mss 1300, IPv6 capture on, and REALITY
     * fragmenting off.
     */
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
            putExtra(SingBoxService.EXTRA_CONFIG, configJson)
            putExtra(SingBoxService.EXTRA_SHARE_URI, shareUri)
            putExtra(SingBoxService.EXTRA_XRAY_JSON, xrayJson)
            putExtra(SingBoxService.EXTRA_EXTERNAL, external)
            putExtra(SingBoxService.EXTRA_LOCATION_ID, locationId)
            putExtra(SingBoxService.EXTRA_COUNTRY, currentCountry)
            val profile = activeProfile
            putExtra(SingBoxService.EXTRA_MTU, profile?.mtu ?: settingsModel.mtu)
            putExtra(SingBoxService.EXTRA_MSS, profile?.mss ?: 1300)
            putExtra(SingBoxService.EXTRA_CAPTURE_V6, profile?.captureIpv6 ?: true)
            putExtra(SingBoxService.EXTRA_FRAGMENT_REALITY, profile?.fragmentReality ?: false)
            putExtra(SingBoxService.EXTRA_IPV6, settingsModel.ipv6Enabled)
            // The DNS leak block needs custom DNS to be enabled too. With custom DNS off, the
            // server extras are empty and the mode is SYSTEM.
            putExtra(SingBoxService.EXTRA_BLOCK_DNS_LEAK, settingsModel.dnsCustomEnabled && settingsModel.blockDnsLeak)
            putExtra(SingBoxService.EXTRA_DNS_PRIMARY, if (settingsModel.dnsCustomEnabled) settingsModel.dnsPrimary else "")
            putExtra(SingBoxService.EXTRA_DNS_SECONDARY, if (settingsModel.dnsCustomEnabled) settingsModel.dnsSecondary else "")
            putExtra(SingBoxService.EXTRA_ADBLOCK_DNS, adBlockDns)
            putExtra(SingBoxService.EXTRA_KILL_SWITCH, settingsModel.killSwitch)
            // Mirrors autoReconnect at the moment of start.
            putExtra(SingBoxService.EXTRA_STAY_ON_PROBE_FAIL, autoReconnect)
            putExtra(SingBoxService.EXTRA_BYPASS_LAN, settingsModel.bypassLan)
            putExtra(SingBoxService.EXTRA_BYPASS_RU, settingsModel.bypassRu)
            putExtra(
                SingBoxService.EXTRA_TLS_FINGERPRINT,
                profile?.fingerprint ?: settingsModel.tlsFingerprint.name.lowercase(),
            )
            putExtra(SingBoxService.EXTRA_LOG_LEVEL, settingsModel.logLevel.name)
            putExtra(SingBoxService.EXTRA_CLEAR_PROXY_ON_STOP, settingsModel.clearProxyOnStop)
            // при выключенных кастомных серверах — «SYSTEM»
            putExtra(
                SingBoxService.EXTRA_DNS_MODE,
                if (settingsModel.dnsCustomEnabled) settingsModel.dnsMode.name else "SYSTEM",
            )
            // per-app: при глобальной маршрутизации — все приложения
            val mode = if (settingsModel.routingMode == RoutingMode.GLOBAL) PerAppMode.ALL else settingsModel.perAppMode
            putExtra(SingBoxService.EXTRA_PER_APP_MODE, mode.name)
            putExtra(
                SingBoxService.EXTRA_PER_APP_LIST,
                when (mode) {
                    PerAppMode.INCLUDE -> perAppStore.included.value
                    PerAppMode.EXCLUDE -> perAppStore.excluded.value
                    PerAppMode.ALL -> emptySet()
                }.toTypedArray(),
            )
        }
        // API 26 and later require startForegroundService for a service started from the
        // background. Older versions use startService.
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
        Log.i(TAG, "stopVpn reason=$reason")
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
                action = SingBoxService.ACTION_STOP
                putExtra(SingBoxService.EXTRA_STOP_REASON, reason)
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
                delay(REPORT_INTERVAL_MS)
                sendSlice(false)
            }
        }
    }

    /**
     * Отчёт о сессии платформе для тарифа. Шлём дельту за сегмент, а не
     * суммарный счётчик.
     */
    internal suspend fun sendSlice(finalSegment: Boolean) {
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
        // The reset above has already happened, so an empty or unstarted slice simply ends the
        // session or slice without a request.
        if (delta <= 0L || start <= 0L) return
        // по собственным ключам отчёт не шлём
        if (OwnKeyIds.isOwn(location)) return
        val body = SessionReportBody(
            locationId = location,
            bytesUsed = delta.toString(),
            connectedAt = Instant.ofEpochMilli(start).toString(),
            disconnectedAt = Instant.ofEpochMilli(nowMillis).toString(),
            sessionKey = sessionKeySnapshot,
        )
        // Any failure, including a network error, makes response null and goes to the rollback
        // branch.
        val result = runCatching { api.reportSession(body) }
        val response = result.getOrNull()
        if (response != null) {
            val report: SessionReportResult? = response.data
            Log.i(TAG, "отчёт о трафике: $delta Б (final=$finalSegment)")
            if (report != null && report.quotaExceeded) {
                val quotaMessage = report.quotaMessage.userFacingOr("Лимит трафика исчерпан")
                Log.w(TAG, "quota exceeded: ${report.quotaReason} — $quotaMessage")
                // финальный сегмент приходит уже из stopVpn
                if (!finalSegment) stopVpn(STOP_REASON_QUOTA)
                // This Error is written after stopVpn's Disconnected, so the quota message is what
                // stays on screen.
                _state.value = VpnState.Error(quotaMessage)
            }
        } else {
            Log.w(TAG, "session report failed: ${result.exceptionOrNull()?.message}")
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

    /**
     * Lets collaborators replace the state directly, with no check of the transition.
     */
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
    internal fun extractShareUri(json: String): String {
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
}
