package com.torvaren.client.vpn

import android.content.Context
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.storage.LastLocationStore
import com.torvaren.client.core.storage.OfflineCache
import com.torvaren.client.core.storage.PerAppStore
import com.torvaren.client.core.storage.SettingsRepository
import com.torvaren.client.vpn.own.OwnKeysRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Координатор VPN. Держит состояние, публикует его в UI, дёргает сервер
 * и поднимает трафик через ядро WireGuard или Xray.
 */
@Singleton
class VpnController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: ClientApi,
    private val settingsRepo: SettingsRepository,
    private val xrayRunner: XrayRunner,
    private val wireGuardRunner: WireGuardRunner,
    private val hysteria2Runner: Hysteria2Runner,
    private val perAppStore: PerAppStore,
    private val lastLocationStore: LastLocationStore,
    private val offlineCache: OfflineCache,
    private val ownKeys: OwnKeysRepository,
) {
    /**
     * Which engine currently carries traffic. NONE is the resting value and the initial one until
     * adoptRunningCore finds something.
     */
    private enum class Core {
        NONE,
        WIREGUARD,
        LIBXRAY,
    }

    /**
     * Time values are in milliseconds. For example, 21600000 is 6 hours, 600000 is 10 minutes and
     * 300000 is 5 minutes.
     */
    private companion object {
        /**
         * The automatic reconnect pause starts at 2 s and is capped at 30 s.
         */
        const val AUTO_RECONNECT_FIRST_PAUSE_MS = 2000L
        const val AUTO_RECONNECT_MAX_PAUSE_MS = 30000L
        const val CANCEL_JOIN_TIMEOUT_MS = 1000L
        const val CORE_START_TIMEOUT_MS = 30000L
        const val CORE_SWITCH_SETTLE_MS = 1500L
        const val DEGRADED_CHECK_AFTER_MS = 30000L
        const val DEGRADED_CHECK_EVERY_MS = 30000L
        /**
         * Five minutes, checked every 30 s after an initial 30 s wait.
         */
        const val DEGRADED_CHECK_MAX_MS = 300000L
        const val FAILOVER_RETRY_AFTER_MS = 600000L
        const val MAX_ATTEMPTS = 2
        /**
         * User-facing reason strings. GENERIC_ERRORS below references REASON_CONNECT_FAILED, so
         * renaming its text changes that set too.
         */
        const val REASON_BLOCKED_BY_KILL_SWITCH = "\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u2014 \u0442\u0440\u0430\u0444\u0438\u043a \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d (kill-switch). \u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f"
        const val REASON_CONNECT_FAILED = "\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435 \u0438\u043b\u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u0443\u044e \u043b\u043e\u043a\u0430\u0446\u0438\u044e."
        const val REASON_CORE_DIED = "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f"
        const val REASON_NEED_CONSENT = "VPN-\u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e"
        const val REASON_QUOTA_EXHAUSTED = "\u041f\u0430\u043a\u0435\u0442 \u0413\u0411 \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0441\u044f \u2014 \u043a\u0443\u043f\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c"
        const val REASON_TUNING = "\u041f\u043e\u0434\u0431\u0438\u0440\u0430\u0435\u043c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0441\u0435\u0442\u0438"
        const val REASON_UDP_FALLBACK = "\u0421\u0435\u0442\u044c \u0431\u043b\u043e\u043a\u0438\u0440\u0443\u0435\u0442 \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b \u2014 \u043f\u0440\u043e\u0431\u0443\u0435\u043c \u0434\u0440\u0443\u0433\u043e\u0439"
        const val REASON_WG_NO_HANDSHAKE = "WireGuard: \u0441\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442 (\u0440\u0443\u043a\u043e\u043f\u043e\u0436\u0430\u0442\u0438\u0435 \u043d\u0435 \u043f\u0440\u043e\u0448\u043b\u043e). \u0412\u0435\u0440\u043e\u044f\u0442\u043d\u043e, \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u0431\u043b\u043e\u043a\u0438\u0440\u0443\u0435\u0442 WireGuard \u2014 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b."
        const val REPORT_INTERVAL_MS = 300000L
        const val TAG = "VpnController"
        const val TEARDOWN_SETTLE_MS = 250L
        const val TEARDOWN_TIMEOUT_MS = 6000L
        const val VPN_NETWORK_GONE_TIMEOUT_MS = 5000L
        const val WG_HANDSHAKE_TIMEOUT_MS = 7000L
        const val WHITELIST_PREFETCH_EVERY_MS = 21600000L

        /**
         * HTTP statuses treated as loss of access rather than a transient failure.
         */
        val ACCESS_LOST_CODES = setOf(403, 404)

        /**
         * Messages grouped as generic failures, compared by exact string equality, so any wording
         * change must be made in both places.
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
    @Volatile private var activeShareUri: String? = null

    @Volatile private var autoReconnect: Boolean = false
    @Volatile private var awaitingTrafficBaseline: Boolean = false
    private var connectJob: Job? = null
    @Volatile private var coreDegraded: Boolean = false
    @Volatile private var coreFailure: String? = null
    @Volatile private var coreUp: Boolean = false
    private var degradedJob: Job? = null
    @Volatile private var disconnectRequested: Boolean = false
    @Volatile private var failoverAttempt: Boolean = false
    /**
     * Paired string key and millisecond timestamp. Both connectTo and toggle reset it to null, so
     * a user-initiated connect is never held back by an earlier pause.
     */
    @Volatile private var failoverPausedUntil: Pair<String, Long>? = null
    @Volatile private var isHy2Location: Boolean = false
    private var lastBytesIn: Long = 0L
    private var lastBytesOut: Long = 0L
    @Volatile private var lastConfig: Pair<String, String>? = null
    @Volatile private var profileIndex: Int = 0
    private var reportJob: Job? = null
    @Volatile private var reportedBytes: Long = 0L
    @Volatile private var sessionKey: String? = null
    private var sessionLocationId: String? = null
    @Volatile private var sessionQuotaRemaining: Long? = null
    private var sessionStartMillis: Long = 0L
    @Volatile private var sliceStartMillis: Long = 0L
    @Volatile private var stopping: Boolean = false
    @Volatile private var switching: Boolean = false

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, such as
     * reporting, prefetch and IPC observation. Work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Starts Disconnected on every process start. adoptRunningCore in init may replace this if an
     * engine is already running.
     */
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state

    // Текущий выбор локации переживает переоткрытие приложения —
    // его берём из сохранённого.
    private val _selectedLocationId = MutableStateFlow<String?>(lastLocationStore.locationId)
    val selectedLocationId: StateFlow<String?> = _selectedLocationId

    /** Разовые уведомления пользователю (не меняют состояние). */
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val notices: SharedFlow<String> = _notices

    /**
     * Like the selected location, it is restored from LastLocationStore so it survives a restart.
     */
    private var currentCountry: String? = lastLocationStore.country

    /** Хранилище профиля. */
    private val profileStore = ProfileStore(context)

    /** Хранилище снимка сессии. */
    private val sessionStore = SessionSnapshotStore(context)

    /**
     * Defaults to "xray" until a profile says otherwise.
     */
    @Volatile private var profileKind: String = "xray"

    /**
     * Serialises connect attempts. prefetchMutex below is separate, so prefetching does not block
     * connecting.
     */
    private val connectMutex = Mutex()

    @Volatile private var activeCore: Core = Core.NONE

    /**
     * Runs once per process because the class is a singleton. The IPC listener is registered
     * before adopting a running core, and the observer is launched last.
     */
    init {
        CoreIpc.listen(context)
        adoptRunningCore("\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 \u0437\u0430\u043f\u0443\u0449\u0435\u043d \u0437\u0430\u043d\u043e\u0432\u043e")
        scope.launch { observeCoreIpc() }
    }

    private val prefetchMutex = Mutex()

    /**
     * This is the explicit user choice of a location. It persists the choice and turns off
     * automatic reconnect before starting.
     */
    fun connectTo(locationId: String, country: String) {
        // Уже подключены — текущую сессию закрываем в фоне перед новой.
        if (_state.value is VpnState.Connected) {
            // This is launched without waiting, so the server-side close of the old session runs
            // concurrently with startConnect for the new one.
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
     * The selection only changes while idle (Disconnected or Error). During Connecting,
     * Reconnecting or Connected the call is silently ignored, so the shown location always matches
     * the active session.
     */
    fun select(locationId: String, country: String) {
        val s = _state.value
        if (s !is VpnState.Disconnected && s !is VpnState.Error) return
        _selectedLocationId.value = locationId
        currentCountry = country
        lastLocationStore.save(locationId, country)
    }

    /**
     * Same idle-only rule as select. The stored location is removed as well as the in-memory one.
     */
    fun clearSelection() {
        val s = _state.value
        if (s !is VpnState.Disconnected && s !is VpnState.Error) return
        _selectedLocationId.value = null
        lastLocationStore.clear()
    }

    /**
     * Acts as a single button. When idle it connects to the selected location, or to a picked best
     * one if none is selected. Otherwise it stops, with a different reason for cancelling an
     * attempt versus stopping a live session.
     */
    fun toggle() {
        when (_state.value) {
            VpnState.Disconnected, is VpnState.Error -> {
                val id = _selectedLocationId.value
                // The same reset as in connectTo, since this is a manual start.
                autoReconnect = false
                failoverPausedUntil = null
                if (id != null) {
                    startConnect(id)
                } else {
                    // Локация не выбрана — подбираем её в фоне.
                    scope.launch { connectToBestLocation() }
                }
            }
            is VpnState.Connecting, is VpnState.Reconnecting -> stopVpn("user-cancel")
            is VpnState.Connected -> stopVpn("user-stop")
        }
    }

}
