package com.torvaren.client.vpn

import android.content.Context
import android.util.Log
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.network.ApiException
import com.torvaren.client.core.storage.LastLocationStore
import com.torvaren.client.core.storage.OfflineCache
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// How long automatic failover stays paused for a location.
private const val FAILOVER_HARD_COOLDOWN = 10 * 60_000L

@Singleton
class VpnController @Inject constructor(
    @param:ApplicationContext internal val context: Context,
    private val lastLocationStore: LastLocationStore,
    internal val offlineCache: OfflineCache,
    private val profileStore: ProfileStore,
    private val sessionStore: SessionSnapshotStore,
) {

    /**
     * SupervisorJob keeps one failed background task from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)

    private val _selectedLocationId = MutableStateFlow<String?>(null)

    /** Which engine carries the current tunnel. */
    private enum class Core { NONE, WIREGUARD, LIBXRAY }
    @Volatile private var activeCore = Core.NONE
    @Volatile private var isHy2Location = false

    @Volatile internal var autoReconnect: Boolean = false
    @Volatile internal var coreUp: Boolean = false
    @Volatile internal var coreFailure: String? = null
    @Volatile internal var stopping: Boolean = false
    @Volatile private var switching: Boolean = false

    // Set when the core reports its tunnel as degraded.
    @Volatile internal var coreDegraded: Boolean = false

    // One-shot user notices.
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 8)

    private var lastBytesIn: Long = 0L
    private var lastBytesOut: Long = 0L

    // Session state: start time, the traffic already reported and the remaining quota,
    // if any; crossing the quota mid-session stops the VPN.
    private var sessionStartMillis: Long = 0L

    @Volatile private var sessionQuotaRemaining: Long? = null
    @Volatile private var awaitingTrafficBaseline: Boolean = false

    private var sessionLocationId: String? = null
    @Volatile private var sessionKey: String? = null
    @Volatile private var reportedBytes: Long = 0L
    @Volatile private var sliceStartMillis: Long = 0L
    @Volatile private var profileIndex: Int = 0
    @Volatile private var profileKind: String = "xray"

    /** Location whose automatic failover is paused, and until when (epoch millis). */
    @Volatile internal var failoverPausedUntil: Pair<String, Long>? = null

    private fun pauseFailover(locationId: String, notice: String? = null) {
        // The notice is emitted only when the pause moves to a new location; repeated pauses for
        // the same location just extend the deadline.
        val first = failoverPausedUntil?.first != locationId
        // Example: paused at 1,000,000 ms gives a deadline of 1,600,000 ms, ten minutes later.
        failoverPausedUntil = locationId to (System.currentTimeMillis() + FAILOVER_HARD_COOLDOWN)
        if (first && notice != null) _notices.tryEmit(notice)
    }

    private var currentCountry: String? = null

    /** "Disconnect" from the notification; ignored while stopping or switching. */
    internal fun onStoppedFromNotification() {
        // A stop already in progress or a switch tearing down the old tunnel must not trigger a
        // second stop.
        if (stopping || switching) return
        // Nothing to stop when already disconnected.
        if (_state.value is VpnState.Disconnected) return
        Log.i("VpnController", "отключение из уведомления")
        stopVpn("notification-stop", false)
    }

    /**
     * Adopts a core that is already up and marks the session Connected.
     * Returns false when there is no running core to adopt.
     */
    internal fun adoptRunningCore(why: String): Boolean {
        val live = CoreIpc.liveStatus(context) ?: return false
        // The core keeps traffic blocked (kill-switch): nothing to adopt.
        if (live.state == "blocked") {
            // Keep an existing error message instead of overwriting it on every check.
            if (_state.value !is VpnState.Error) {
                _state.value = VpnState.Error(
                    "Нет соединения с сервером — трафик заблокирован (kill-switch). " +
                        "Нажмите, чтобы переподключиться",
                )
            }
            return false
        }
        // Any state other than "up" or "blocked" means there is nothing to adopt and no error to
        // show.
        if (live.state != "up") return false

        // A snapshot is reused only when both the core pid and the location match, so a restarted
        // core process never inherits another session's counters or quota.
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
            // Resumed counters start at the reported total, so the next sample is measured from
            // what was already sent.
            lastBytesIn = snap.reportedBytes
            lastBytesOut = 0L
            awaitingTrafficBaseline = false
        } else {
            // Prefer the core's own start time so the connected timer reflects when the tunnel
            // actually came up.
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
            // Until the first sample arrives, reportedBytes stays zero and no traffic has been
            // counted.
            awaitingTrafficBaseline = true
        }
        sessionLocationId = live.locationId
        coreDegraded = live.degraded
        _state.value = VpnState.Connected(
            locationId = live.locationId,
            country = currentCountry,
            startTimeMillis = sessionStartMillis,
            degraded = live.degraded,
        )
        if (live.degraded) startDegradedWatch(live.locationId)
        // Persist straight away so a later adopt after a process restart can match this core by
        // pid.
        saveSessionSnapshot(corePid = live.pid)
        startPeriodicReporting()
        Log.i("VpnController", "ядро уже работает ($why)" + " — «Подключено» к ${live.locationId}")
        return true
    }

    /**
     * Shows the connect error, unless a running core can be adopted: then that
     * connection is kept and a notice is emitted instead.
     */
    private fun finishWithError(reason: String) {
        autoReconnect = false
        val updateReason =
            "Не получилось подключиться к серверу. Попробуйте позже или выберите другую локацию."
        val semantic = com.torvaren.client.core.network.userFacingOr(reason, updateReason)
        // A reconnect failure while the core was running falls back to the existing connection.
        if (adoptRunningCore("переподключение не удалось: $reason")) {
            // Generic texts get a neutral notice; specific ones are shown so the user sees why the
            // reconnect failed.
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
        var message = "Не получилось подключиться к серверу. Попробуйте позже или выберите другую локацию."
        if (apiError != null) {
            // API errors get their own user text, with the generic message as fallback.
            message = com.torvaren.client.core.network.userMessage(apiError, message)
        } else if (error is IOException) {
            message = "Не получилось подключиться. Проверьте интернет и попробуйте позже."
        } else if (error.message == "WireGuard: сервер не отвечает (рукопожатие не прошло). Вероятно, провайдер блокирует WireGuard — попробуйте другой протокол.") {
            message = "WireGuard: сервер не отвечает (рукопожатие не прошло). Вероятно, провайдер блокирует WireGuard — попробуйте другой протокол."
        }
        return message
    }

    private fun saveSessionSnapshot(corePid: Int? = null) {
        // Only libxray sessions are saved; the snapshot is matched by core pid when adopting.
        if (activeCore != Core.LIBXRAY) return
        val locationId = sessionLocationId ?: return
        val key = sessionKey ?: return
        // Without a pid from the caller or from the running core, nothing is saved.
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
        // A switch briefly drops the VPN permission, which must not end the session.
        if (switching) {
            Log.i("VpnController", "revoke ignored — tunnel switch in progress")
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
            // With an adopted core the counters start mid-stream, so the first sample becomes the
            // already-reported amount rather than new traffic.
            reportedBytes = bytesIn + bytesOut
            awaitingTrafficBaseline = false
            // Persist the new baseline.
            saveSessionSnapshot()
        }
        // Counters are recorded even when not Connected; only the state update and quota check
        // need a Connected session.
        val current = _state.value as? VpnState.Connected ?: return
        _state.value =
            current.copy(
                bytesIn = bytesIn,
                bytesOut = bytesOut,
            )

        val remaining = sessionQuotaRemaining ?: return
        // The check compares this session's counters against what remained when it began, so the
        // quota is crossed once traffic since connect reaches that value; it is cleared first so
        // the stop happens only once.
        if (bytesIn + bytesOut >= remaining) {
            sessionQuotaRemaining = null
            Log.w("VpnController", "пакет ГБ исчерпан ($remaining Б) — отключаемся")
            stopVpn("quota-exhausted")
            // Set after stopVpn so this message replaces whatever state stopping leaves behind.
            _state.value = VpnState.Error("Пакет ГБ закончился — купите новый, чтобы продолжить")
        }
    }

    /** Saves the location list to the offline cache. */
    fun rememberLocations(items: List<LocationItem>) {
        // An empty list is not saved, so the last good cache is kept.
        if (items.isEmpty()) return
        // Saved on the background scope so the caller does not wait on storage.
        scope.launch { offlineCache.save(items) }
    }

    /** Reads the cached location list; null when it can't be read. */
    suspend fun cachedLocations(): List<LocationItem>? = try {
        offlineCache.locations()
    } catch (e: Throwable) {
        null
    }

}
