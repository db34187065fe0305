/*
 * Keeps one shared list of server profiles in a state flow. Two background loops update it, and
 * the failover and ranking calls read it. startHealthCheck launches a frequent TCP-connect loop
 * and a slower HTTP loop, and each result goes through updateAfterProbe, which rewrites only the
 * probed entry. onActiveFailed picks from that list and also publishes its choice on the events
 * flow. setServers and upsert may run at any time, including mid-pass.
 */
package com.torvaren.client.vpn

import android.util.Log
import com.torvaren.client.core.domain.HealthStatus
import com.torvaren.client.core.domain.ServerProfile
import com.torvaren.client.core.storage.SettingsRepository
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Server manager.
 *
 * Periodically probes all configured endpoints (TCP connect latency plus
 * an HTTP connectivity check) and keeps their health status up to date.
 * [onActiveFailed] picks the next-best server when the active one fails,
 * and [ranked] returns the servers ordered by health and latency.
 */
@Singleton
class LocationManager @Inject constructor(
    private val settingsRepo: SettingsRepository,
) {
    /**
     * SupervisorJob keeps one failed loop from cancelling the other, and IO suits the blocking
     * socket and HTTP calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var healthcheckJob: Job? = null
    private var deepProbeJob: Job? = null

    private val _servers = MutableStateFlow<List<ServerProfile>>(emptyList())
    val servers: StateFlow<List<ServerProfile>> = _servers

    /**
     * With no replay, events emitted while nobody collects are lost; the 16-slot buffer lets
     * tryEmit succeed without suspending until it fills.
     */
    private val _events = MutableSharedFlow<LocationEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<LocationEvent> = _events.asSharedFlow()

    fun setServers(servers: List<ServerProfile>) { _servers.value = servers }

    fun upsert(profile: ServerProfile) = _servers.update { current ->
        val list = current.toMutableList()
        val idx = list.indexOfFirst { it.id == profile.id }
        // An existing id is replaced in place, keeping its list position; a new id is appended.
        if (idx >= 0) list[idx] = profile else list += profile
        list
    }

    fun startHealthCheck() {
        // Only the TCP job is checked, but both are launched together, so a second call while
        // running starts neither.
        if (healthcheckJob?.isActive == true) return
        healthcheckJob = scope.launch {
            while (isActive) {
                // Settings are reread every pass, so interval and threshold changes apply from the
                // next cycle.
                val s = settingsRepo.settings.first()
                // A setting of 2 becomes 5 s, or 5000 ms; 30 gives 30000 ms.
                val intervalMs = (s.healthcheckIntervalSec.coerceAtLeast(5)) * 1000L
                val threshold = s.latencyThresholdMs
                tcpProbeAll(threshold)
                delay(intervalMs)
            }
        }
        deepProbeJob = scope.launch {
            // The first HTTP pass runs 15 s after start rather than immediately.
            delay(15_000)
            while (isActive) {
                httpProbeAll()
                delay(120_000)   // deep probe every 2 minutes
            }
        }
    }

    fun stopHealthCheck() {
        healthcheckJob?.cancel(); healthcheckJob = null
        deepProbeJob?.cancel(); deepProbeJob = null
    }

    /** Lightweight TCP-connect probe. */
    private suspend fun tcpProbeAll(latencyThresholdMs: Int) {
        // Iterates a snapshot, so servers added mid-pass wait for the next pass, and results for
        // removed ones match no entry and are dropped. Probes run one after another, so ten
        // unreachable servers take about 15 s before the delay starts.
        for (srv in _servers.value) {
            val latency = tcpPing(srv.host, srv.port, timeoutMs = 1500)
            updateAfterProbe(srv.id, latency, deep = false, latencyThresholdMs = latencyThresholdMs)
        }
    }

    /** Deeper HTTP probe — checks that a small request actually gets through. */
    private suspend fun httpProbeAll() {
        for (srv in _servers.value) {
            // Best-effort: probe via Google's "generate_204" — small 204 response.
            val ok = withContext(Dispatchers.IO) {
                // Every server gets the same fixed request; any exception or non-204 code counts
                // as failure.
                runCatching {
                    val url = URL("http://www.gstatic.com/generate_204")
                    val c = url.openConnection() as HttpURLConnection
                    c.requestMethod = "HEAD"; c.connectTimeout = 2000; c.readTimeout = 2000
                    val code = c.responseCode; c.disconnect()
                    code == 204
                }.getOrDefault(false)
            }
            // Only failures are recorded, and a success leaves what the TCP loop set. The
            // threshold is irrelevant because the latency is negative.
            if (!ok) updateAfterProbe(srv.id, -1, deep = true, latencyThresholdMs = Int.MAX_VALUE)
        }
    }

    /**
     * Returns connect time in ms, or -1 on any failure such as a timeout, a refused connection or
     * an unresolvable host; the socket is closed either way.
     */
    private suspend fun tcpPing(host: String, port: Int, timeoutMs: Int): Int = withContext(Dispatchers.IO) {
        runCatching {
            Socket().use { sock ->
                val start = System.currentTimeMillis()
                sock.connect(InetSocketAddress(host, port), timeoutMs)
                (System.currentTimeMillis() - start).toInt()
            }
        }.getOrDefault(-1)
    }

    private fun updateAfterProbe(id: String, latency: Int, deep: Boolean, latencyThresholdMs: Int) {
        // Rebuilds the list from the current value in one atomic update, so a setServers, upsert
        // or other probe that lands mid-pass keeps its changes except for this one id.
        _servers.update { current -> current.map { srv ->
            if (srv.id != id) srv else {
                val now = System.currentTimeMillis()
                // The stored latency is kept on failure. An OK server with failCount 0 fails a TCP
                // probe and becomes DEGRADED with 1, then DEGRADED with 2, then DOWN with 3.
                // UNKNOWN and DEGRADED stay unchanged on TCP failures until the third.
                if (latency < 0) {
                    val fc = srv.failCount + 1
                    val status = if (fc >= 3) HealthStatus.DOWN
                    else if (deep) HealthStatus.DEGRADED
                    else if (srv.status == HealthStatus.OK) HealthStatus.DEGRADED
                    else srv.status
                    srv.copy(status = status, lastCheck = now, failCount = fc)
                } else {
                    // Success never gives DOWN. With a 300 ms threshold, 450 ms gives DEGRADED and
                    // still adds a failure, so two slow replies and then a timeout reach DOWN. 120
                    // ms gives OK and resets the count.
                    val status = when {
                        latency > latencyThresholdMs -> HealthStatus.DEGRADED
                        else -> HealthStatus.OK
                    }
                    srv.copy(
                        status = status,
                        latencyMs = latency,
                        lastCheck = now,
                        failCount = if (latency > latencyThresholdMs) srv.failCount + 1 else 0,
                    )
                }
            }
        } }
    }

    /** Pick next-best server after active one fails. */
    fun onActiveFailed(currentId: String): ServerProfile? {
        val all = _servers.value
        // Prefers the other OK servers by lowest latency, with negative latency ranked last; ties
        // go to the earlier entry.
        val next = all
            .filter { it.id != currentId && it.status == HealthStatus.OK }
            .minByOrNull { if (it.latencyMs < 0) Int.MAX_VALUE else it.latencyMs }
            ?: all.filter { it.id != currentId }
                .minByOrNull { it.failCount }
        if (next != null) {
            // was is null when currentId is absent, and the log then prints the raw id.
            val was = all.firstOrNull { it.id == currentId }
            _events.tryEmit(LocationEvent.Switch(was, next))
            Log.i(TAG, "failover ${was?.name ?: currentId} → ${next.name} (${next.latencyMs}ms)")
        }
        return next
    }

    /** Returns a snapshot ranked: OK, then DEGRADED, then UNKNOWN, then DOWN; each by latency. */
    fun ranked(): List<ServerProfile> =
        _servers.value.sortedWith(
            compareBy<ServerProfile> {
                // sortedWith is stable, so entries with equal status and latency keep list order;
                // negative latency sorts after every measured value.
                when (it.status) {
                    HealthStatus.OK -> 0
                    HealthStatus.DEGRADED -> 1
                    HealthStatus.UNKNOWN -> 2
                    HealthStatus.DOWN -> 3
                }
            }.thenBy { if (it.latencyMs < 0) Int.MAX_VALUE else it.latencyMs }
        )

    private companion object { const val TAG = "LocationManager" }
}
