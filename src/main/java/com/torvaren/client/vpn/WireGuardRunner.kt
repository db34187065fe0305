package com.torvaren.client.vpn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.amnezia.awg.backend.AbstractBackend
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * Runs a WireGuard tunnel through the amnezia `GoBackend`.
 *
 * Whole-device tunneling and per-app tunneling reduce to the `AllowedIPs` /
 * `ExcludedApplications` / `IncludedApplications` lines inside the
 * `wgClientConf` — issue a new conf and call [start].
 *
 * All state tracking lives in [WgState] / [state] StateFlow — no amnezia
 * types leak into call-sites.
 *
 * If the AAR is missing from the classpath, [running] stays false and
 * [start] reports a failure.
 */
@Singleton
class WireGuardRunner @Inject constructor() {

    companion object {
        private const val TAG = "WireGuardRunner"

        /**
         * True if the amnezia-wg-android AAR is present on the classpath.
         * Evaluated once and cached.
         */
        val LIBRARY_PRESENT: Boolean by lazy {
            runCatching { Class.forName("org.amnezia.awg.backend.GoBackend") }.isSuccess
        }

        /** Handshake state of the running tunnel, polled each second; null until the first poll. */
        val handshake = MutableStateFlow<Handshake?>(null)
    }

    data class Handshake(val userAlive: Boolean)

    val running: Boolean
        get() = LIBRARY_PRESENT

    /** Runner state. */
    private val _state = MutableStateFlow<WgState>(WgState.Idle)
    val state: StateFlow<WgState> = _state

    @Volatile private var backend: Backend? = null
    /** Created on the first [start]. */
    @Volatile private var tunnel: SimpleTunnel? = null
    @Volatile private var appContext: Context? = null

    /**
     * Stand up the WireGuard tunnel using the client config text.
     *
     * Routing comes from [wgClientConf]'s `AllowedIPs`:
     *   * `0.0.0.0/0` — whole device
     *   * specific CIDRs — split tunneling
     * Per-app filtering comes from [perAppMode] / [perAppList], and a
     * non-blank [dnsOverride] replaces the config's `DNS` line.
     */
    fun start(
        context: Context,
        wgClientConf: String,
        perAppMode: String = "ALL",
        perAppList: Set<String> = emptySet(),
        dnsOverride: String = "",
        onTraffic: ((rxBytes: Long, txBytes: Long) -> Unit)? = null,
    ) {
        if (!LIBRARY_PRESENT) {
            _state.value = WgState.Failed("wireguard-android AAR not on classpath")
            return
        }
        _state.value = WgState.Starting
        handshake.value = null
        appContext = context.applicationContext
        try {
            // The order matters. The DNS is set first, excludeSelf seeds self-exclusion, and then
            // applyPerApp runs last so that INCLUDE mode can remove that seed.
            val cleaned = withDns(sanitizeConfig(wgClientConf), dnsOverride)
                .let { excludeSelf(it, context.packageName) }
                .let { conf ->
                    applyPerApp(
                        conf,
                        perAppMode,
                        perAppList,
                        context.packageName,
                    )
                }
            val cfg = Config.parse(
                cleaned.byteInputStream(),
            )
            // The backend and tunnel are reused across starts. Calling start again while UP sends
            // the new config to the same tunnel object.
            val b = backend ?: GoBackend(context.applicationContext, NoopTunnelActionHandler()).also { backend = it }
            val t = tunnel ?: SimpleTunnel().also { tunnel = it }
            // Any exception from parsing or bringing the tunnel up is caught below and becomes
            // WgState.Failed. In that case Running is never published.
            b.setState(t, Tunnel.State.UP, cfg)
            _state.value = WgState.Running
            // Start a light traffic poller when the caller wants traffic
            // ticks. It uses TrafficStats — no per-call JNI round-trip into
            // the awg backend.
            if (onTraffic != null) startTrafficPoller(context, onTraffic)
        } catch (t: Throwable) {
            Log.w(TAG, "WG start failed: ${t.message}")
            _state.value = WgState.Failed(t.message ?: "wg start failed")
        }
    }

    fun stop() {
        // Stop the traffic poller before flipping state to Idle.
        runCatching { trafficPoller?.cancel() }
        trafficPoller = null
        handshake.value = null
        val b = backend
        val t = tunnel
        if (b != null && t != null) {
            // This step is skipped when start never created a backend or tunnel. The stopService
            // fallback below still runs whenever start has stored appContext.
            runCatching { b.setState(t, Tunnel.State.DOWN, null) }
        }
        // Hard fallback: stop the backend's VpnService directly in case our
        // Backend reference is out of sync with the running service.
        runCatching {
            appContext?.let { ctx ->
                ctx.stopService(
                    Intent(ctx, AbstractBackend.VpnService::class.java)
                )
            }
        }.onFailure { Log.w(TAG, "stopService(AbstractBackend.VpnService)", it) }
        _state.value = WgState.Idle
    }

    /**
     * True when our Backend thinks the tunnel is DOWN (or has no tunnel) and
     * the backend's VpnService is no longer running.
     */
    fun isDown(): Boolean {
        val b = backend
        val t = tunnel
        val mine = if (b == null || t == null) true
                   else runCatching { b.getState(t) == Tunnel.State.DOWN }.getOrDefault(true)
        // Both conditions must hold. A running VpnService keeps this false even when the Backend
        // reports DOWN.
        return mine && !isGoBackendServiceRunning()
    }

    /**
     * Poll ActivityManager for the backend's VpnService by class name, in
     * addition to what our Backend reference reports.
     */
    private fun isGoBackendServiceRunning(): Boolean {
        // Before the first start, appContext is null and this reports that no service is running.
        val ctx = appContext ?: return false
        return runCatching {
            @Suppress("DEPRECATION")
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager
            val targetClass =
                AbstractBackend.VpnService::class.java.name
            // Int.MAX_VALUE removes the cap on how many running services are listed, so the target
            // service cannot be cut off the list.
            am.getRunningServices(Int.MAX_VALUE).any {
                it.service.className == targetClass
            }
        }.getOrDefault(false)
    }

    /** True once the tunnel has produced at least one successful handshake. */
    fun hasHandshake(): Boolean {
        val b = backend ?: return false
        val t = tunnel ?: return false
        return runCatching {
            val stats = b.getStatistics(t)
            // A latestHandshakeEpochMillis of 0 or null counts as no handshake.
            stats.peers().any { stats.peer(it)?.latestHandshakeEpochMillis()?.let { it > 0 } == true }
        }.getOrDefault(false)
    }

    /**
     * Inject `ExcludedApplications = <pkg>` into the `[Interface]` block unless
     * an `ExcludedApplications` key is already present, so this app's own
     * traffic stays outside the tunnel.
     */
    internal fun excludeSelf(conf: String, packageName: String): String {
        // This is a plain substring test, so even a comment mentioning the key stops
        // self-exclusion. Once in INCLUDE mode, applyPerApp deletes this line again.
        if (conf.contains("ExcludedApplications", ignoreCase = true)) return conf
        val lines = conf.lines().toMutableList()
        val ifaceIndex = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
        if (ifaceIndex < 0) return conf
        var insertAt = lines.size
        for (i in ifaceIndex + 1 until lines.size) {
            if (lines[i].trim().startsWith("[")) { insertAt = i; break }
        }
        lines.add(insertAt, "ExcludedApplications = $packageName")
        return lines.joinToString("\n")
    }

    /**
     * Rewrite the per-app keys inside `[Interface]` based on the Settings UI.
     *
     * - ALL (or no packages besides self): leave config untouched; tunnel all apps.
     * - INCLUDE: drop any ExcludedApplications keys and ensure pkgs are tunneled.
     * - Any other mode: ensure pkgs are excluded.
     *
     * Applied after [excludeSelf] on every tunnel start.
     */
    internal fun applyPerApp(
        conf: String,
        mode: String,
        packages: Set<String>,
        selfPackage: String,
    ): String {
        val filtered = packages.filter { it != selfPackage && it.isNotBlank() }
        if (mode == "ALL" || filtered.isEmpty()) return conf
        val key = if (mode == "INCLUDE") "IncludedApplications" else "ExcludedApplications"
        // Lines are split on "\n" only, so with CRLF input each line keeps its trailing "\r"; the
        // trim() calls below keep key and header matching working on such lines.
        val lines = conf.split("\n").toMutableList()
        val ifaceIdx = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
        if (ifaceIdx < 0) return conf
        // In INCLUDE mode drop any Excluded* key — excludeSelf() seeded the
        // conf with `ExcludedApplications = <self>` before this pass ran.
        if (mode == "INCLUDE") {
            // This removes ExcludedApplications lines from every section, not only [Interface].
            // The index computed next is taken after the removal, so it still points at the right
            // place.
            lines.removeAll { it.trim().startsWith("ExcludedApplications", ignoreCase = true) }
        }
        val ifaceEnd = run {
            for (i in (ifaceIdx + 1) until lines.size) {
                if (lines[i].trim().startsWith("[")) return@run i
            }
            lines.size
        }
        // The search covers the whole conf, not just [Interface], so a matching key in a later
        // section is merged instead of a new line being added. With an existing "X = a, b" and
        // filtered [b, c], the result is "X = a, b, c".
        val existing = lines.indexOfFirst { it.trim().startsWith(key, ignoreCase = true) }
        if (existing >= 0) {
            val rhs = lines[existing].substringAfter('=', "").trim()
            val existingPkgs = rhs.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            lines[existing] = "$key = ${(existingPkgs + filtered).distinct().joinToString(", ")}"
        } else {
            lines.add(ifaceEnd, "$key = ${filtered.joinToString(", ")}")
        }
        return lines.joinToString("\n")
    }

    /**
     * Override whatever DNS line the wg conf has with the resolver the user
     * picked. A blank [dns] leaves the conf unchanged.
     */
    internal fun withDns(conf: String, dns: String): String {
        if (dns.isBlank()) return conf
        val lines = conf.lines().toMutableList()
        val ifaceIdx = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
        if (ifaceIdx < 0) return conf
        val ifaceEnd = run {
            for (i in (ifaceIdx + 1) until lines.size) if (lines[i].trim().startsWith("[")) return@run i
            lines.size
        }
        // Removing through the subList view edits lines in place. Only DNS keys inside [Interface]
        // are dropped, and a DNS key in [Peer] is left alone.
        lines.subList(ifaceIdx + 1, ifaceEnd).removeAll {
            it.substringBefore('=', "").trim().equals("DNS", ignoreCase = true)
        }
        lines.add(ifaceIdx + 1, "DNS = $dns")
        return lines.joinToString("\n")
    }

    /**
     * When the interface has no IPv6 `Address`, strip IPv6 entries from every
     * `AllowedIPs` line (a line left with no entries is kept as it was).
     * Returns [conf] unchanged when the interface already has a v6 address.
     */
    internal fun sanitizeConfig(conf: String): String {
        val lines = conf.lines()
        var hasV6Address = false
        var inIface = false
        for (raw in lines) {
            val line = raw.trim()
            // Every section header resets the flag, so only Address keys between [Interface] and
            // the next header count.
            if (line.startsWith("[")) { inIface = line.equals("[Interface]", ignoreCase = true); continue }
            if (!inIface) continue
            if (line.substringBefore('=', "").trim().equals("Address", ignoreCase = true)) {
                val rhs = line.substringAfter('=', "").trim()
                if (rhs.contains(':')) { hasV6Address = true; break }
            }
        }
        if (hasV6Address) return conf
        var droppedAny = false
        val out = lines.map { raw ->
            val line = raw.trim()
            if (!line.substringBefore('=', "").trim().equals("AllowedIPs", ignoreCase = true)) return@map raw
            val rhs = line.substringAfter('=', "").trim()
            val kept = rhs.split(',').map { it.trim() }.filter { it.isNotEmpty() && !it.contains(':') }
            if (kept.isEmpty()) raw
            else "AllowedIPs = ${kept.joinToString(", ")}".also { if (it != line) droppedAny = true }
        }
        if (droppedAny) Log.i(TAG, "WG config: dropped IPv6 routes — interface has no IPv6 address")
        return out.joinToString("\n")
    }

    /* -------- in-process throughput poller -------------------------------- */

    /**
     * Per-UID TrafficStats poller. [rxBaseline]/[txBaseline] are the counters
     * that existed when the poller was started so we report deltas rather
     * than the lifetime totals.
     */
    @Volatile private var trafficPoller: Timer? = null
    internal var rxBaseline: Long = 0L
    internal var txBaseline: Long = 0L

    private fun startTrafficPoller(context: Context, onTraffic: (Long, Long) -> Unit) {
        trafficPoller?.cancel()
        val uid = context.applicationInfo.uid
        // Negative TrafficStats values are clamped to 0, so an unsupported counter does not
        // produce a negative baseline.
        rxBaseline = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
        txBaseline = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
        // This is a daemon timer, so it does not keep the JVM alive. The first tick comes 1 s
        // after start, and then one every second.
        val t = Timer("wg-traffic", true)
        t.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Errors in a tick are swallowed. An uncaught exception would kill the Timer
                // thread and cancel all later ticks.
                runCatching {
                    handshake.value = Handshake(hasHandshake())
                    val rx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
                    val tx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
                    onTraffic(
                        (rx - rxBaseline).coerceAtLeast(0),
                        (tx - txBaseline).coerceAtLeast(0),
                    )
                }
            }
        }, 1_000, 1_000)
        trafficPoller = t
    }

    /** Minimal `Tunnel` implementation. */
    private class SimpleTunnel : Tunnel {
        override fun getName(): String = "gt-wg"
        override fun onStateChange(newState: Tunnel.State) {
            // State changes are only logged.
            Log.d(TAG, "WG tunnel state -> $newState")
        }
        override fun isMetered(): Boolean = false
        override fun isIpv4ResolutionPreferred(): Boolean = true
    }
}
