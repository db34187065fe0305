package com.torvaren.client.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import androidx.core.app.NotificationCompat
import dagger.hilt.android.AndroidEntryPoint
import java.net.InetAddress
import java.net.ProxySelector
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

/**
 * VPN-сервис: поднимает TUN и передаёт его ядру — Xray, Hysteria2
 * (напрямую или через Xray) либо sing-box. Состояние ядра сообщается
 * процессу приложения через [CoreIpc].
 */
@AndroidEntryPoint(VpnService::class)
class SingBoxService : Hilt_SingBoxService() {

    @Inject lateinit var hysteria2Runner: Hysteria2Runner
    @Inject lateinit var xrayRunner: XrayRunner

    private val singBoxRunner = SingBoxRunner()
    private var tunFd: ParcelFileDescriptor? = null
    private var usingXray = false
    private var usingHy2 = false
    private var trafficPoller: Timer? = null
    private var tunnelProbePoller: Timer? = null
    // Базовые значения счётчиков UID, снятые при первом чтении трафика;
    // наружу отдаётся только прирост относительно них.
    var rxBaseline = 0L
    var txBaseline = 0L
    private val stopOnce = AtomicBoolean(false)
    @Volatile private var killSwitch = true
    @Volatile private var clearProxyOnStop = true
    @Volatile private var stopRequested = false
    @Volatile private var stayOnProbeFail = false
    /** Время подъёма ядра, записывается в статус-файл. */
    @Volatile private var upAtMillis = 0L
    /** Флаг деградации: ядро работает, но трафик через туннель не проходит. */
    @Volatile private var degraded = false

    /** Период пробы живого туннеля. */
    private val TUNNEL_PROBE_PERIOD_MS = 30_000L

    /** На деградированном туннеле пробуем чаще — быстрее вернуть «Подключено». */
    private val TUNNEL_PROBE_DEGRADED_PERIOD_MS = 15_000L

    private val TUNNEL_PROBE_TICK_MS = 15_000L

    /** Таймаут одной пробы выхода через туннель. */
    private val TUNNEL_PROBE_TIMEOUT_MS = 8_000

    /** Сколько подряд упавших проб нужно, чтобы пометить канал как
     *  деградированный. */
    private val TUNNEL_PROBE_FAIL_STREAK = 2

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            val reason = intent.getStringExtra(EXTRA_STOP_REASON) ?: "stop"
            performStop(reason)
            return START_NOT_STICKY
        }
        // A missing config extra ends the start before startForeground and before any TUN is
        // built, even on the Xray and Hysteria2 paths.
        val configJson = intent?.getStringExtra(EXTRA_CONFIG) ?: return START_NOT_STICKY
        CoreIpc.clearStopping(this)
        val shareUri = intent.getStringExtra(EXTRA_SHARE_URI).orEmpty()
        val xrayJson = intent.getStringExtra(EXTRA_XRAY_JSON).orEmpty()
        currentLocationId = intent.getStringExtra(EXTRA_LOCATION_ID)
        currentCountry = intent.getStringExtra(EXTRA_COUNTRY).orEmpty()
        clearProxyOnStop = intent.getBooleanExtra(EXTRA_CLEAR_PROXY_ON_STOP, true)
        killSwitch = intent.getBooleanExtra(EXTRA_KILL_SWITCH, true)
        stayOnProbeFail = intent.getBooleanExtra(EXTRA_STAY_ON_PROBE_FAIL, false)
        isAlive = true

        // The service is put in the foreground before establishing the TUN. If building fails,
        // performStop still removes the notification.
        startForeground(NOTIFICATION_ID, buildNotification())
        val pfd: ParcelFileDescriptor = try {
            buildTun(intent)
        } catch (t: Throwable) {
            Log.e(TAG, "TUN establish failed", t)
            CoreIpc.send(
                this, CoreIpc.EVENT_CORE_FAILED,
                t.message ?: "TUN establish failed",
            )
            performStop("tun-establish-failed")
            return START_NOT_STICKY
        }

        // The MTU is read again with the same 1420 default that buildTun uses.
        val mtu = intent.getIntExtra(EXTRA_MTU, 1420)
        // The prefix match is case-sensitive. Hysteria2 links take priority over the Xray and
        // sing-box branches.
        val isHy2 = shareUri.startsWith("hysteria2://") || shareUri.startsWith("hy2://")

        when {
            isHy2 -> {
                if (!Hysteria2Runner.LIBRARY_PRESENT) {
                    Log.e(TAG, "hysteria2 core missing in this build")
                    performStop("hy2-core-missing")
                    return START_NOT_STICKY
                }
                usingHy2 = true
                tunFd = pfd
                val optsHy = xrayOptions(intent)
                val xrayAvailable = XrayRunner.LIBRARY_PRESENT
                try {
                    val hyFailed: Boolean
                    // With Xray present, Hysteria2 only serves a local SOCKS upstream and Xray
                    // owns the TUN. Otherwise Hysteria2 owns the TUN with the given MTU.
                    if (xrayAvailable) {
                        // Hy2 поднимает локальный SOCKS, Xray забирает TUN и
                        // ведёт трафик через него.
                        val socksUrl = hysteria2Runner.startCore(this, shareUri)
                        if (socksUrl != null) {
                            usingXray = true
                            tunFd = null // ownership transferred to Xray
                            // After detachFd the ParcelFileDescriptor no longer owns the
                            // descriptor. Xray receives the raw fd, and tunFd is cleared so
                            // performStop never closes a descriptor the core is using.
                            val detachedFd = pfd.detachFd()
                            xrayRunner.startChained(this, this, socksUrl, detachedFd, optsHy)
                            Log.i(TAG, "hysteria2 через Xray: LAN мимо VPN=${optsHy.bypassLan}, RU мимо VPN=${optsHy.bypassRu}")
                        }
                        hyFailed = socksUrl == null
                    } else {
                        // Hysteria2 gets the TUN directly here. tunFd is cleared first so
                        // performStop leaves closing it to the runner.
                        tunFd = null // ownership transferred to Hy2
                        hysteria2Runner.start(this, pfd, shareUri, mtu)
                        // Failure is judged from the runner state as it stands right after start
                        // returns.
                        hyFailed = hysteria2Runner.state.value is Hy2State.Failed
                    }
                    if (hyFailed) {
                        val failedReason = (hysteria2Runner.state.value as? Hy2State.Failed)?.reason
                            ?: "hy2 start failed"
                        Log.e(TAG, "hy2 core reported failure: $failedReason")
                        CoreIpc.send(
                            this, CoreIpc.EVENT_CORE_FAILED,
                            failedReason,
                        )
                        // In the chained path with no SOCKS URL, tunFd still holds pfd, so the
                        // held TUN stays open. In the direct path the runner holds it.
                        if (killSwitch) {
                            return holdTunnelBlocked("hy2-failed")
                        }
                        performStop("hy2-failed")
                        return START_NOT_STICKY
                    }
                    startTrafficPoller()
                    // Живость канала проверяем реальным запросом через туннель.
                    Thread {
                        val alive = probeTunnel()
                        onStartProbe(alive, "hy2-tunnel-dead")
                    }.start()
                } catch (t: Throwable) {
                    Log.e(TAG, "hy2 start failed: ${t.message}", t)
                    CoreIpc.send(
                        this, CoreIpc.EVENT_CORE_FAILED,
                        t.message ?: "hy2 start failed",
                    )
                    // Kill switch: держим TUN, чтобы трафик не ушёл мимо туннеля.
                    if (killSwitch) {
                        return holdTunnelBlocked("hy2-start-failed")
                    }
                    performStop("hy2-start-failed")
                    return START_NOT_STICKY
                }
            }
            // Xray is used only if its core is present and there is a link or JSON. JSON takes
            // precedence over the link.
            XrayRunner.LIBRARY_PRESENT && (shareUri.isNotBlank() || xrayJson.isNotBlank()) -> {
                usingXray = true
                tunFd = null // Xray owns the fd
                val detachedFd = pfd.detachFd()
                try {
                    if (xrayJson.isNotBlank()) {
                        xrayRunner.startJson(this, this, xrayJson, detachedFd, xrayOptions(intent))
                    } else {
                        xrayRunner.start(this, this, shareUri, detachedFd, xrayOptions(intent))
                    }
                    startTrafficPoller()
                    // Та же проба канала через прокси Xray.
                    Thread {
                        val alive = xrayRunner.probeThroughProxy()
                        onStartProbe(alive, "tunnel-dead")
                    }.start()
                } catch (t: Throwable) {
                    Log.e(TAG, "xray start failed: ${t.message}", t)
                    CoreIpc.send(
                        this, CoreIpc.EVENT_CORE_FAILED,
                        t.message ?: "xray start failed",
                    )
                    // Kill switch удерживает туннель и при сбое Xray (как и для hy2).
                    if (killSwitch) {
                        return holdTunnelBlocked("xray-start-failed")
                    }
                    performStop("xray-start-failed")
                    return START_NOT_STICKY
                }
            }
            xrayJson.isNotBlank() -> {
                // JSON-конфиг Xray без ядра Xray не запустить — sing-box с ним
                // не справится, поэтому сообщаем о сбое и останавливаемся.
                Log.e(TAG, "xray core missing for json server")
                CoreIpc.send(
                    this, CoreIpc.EVENT_CORE_FAILED,
                    "xray core missing",
                )
                performStop("xray-core-missing")
                return START_NOT_STICKY
            }
            else -> {
                usingXray = false
                // tunFd keeps the descriptor so performStop closes it after singBoxRunner.stop.
                tunFd = pfd
                singBoxRunner.start(this, configJson)
                // Для sing-box пробы нет — сообщаем о подъёме сразу.
                reportCoreUp()
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Kill-switch-удержание: ядро не поднялось, но TUN остаётся открытым,
     * чтобы трафик не ушёл мимо туннеля в обычную сеть. В статус-файл
     * пишется фаза blocked.
     */
    private fun holdTunnelBlocked(reason: String): Int {
        // The service stays in the foreground with the TUN up and stopRequested unset. Only a
        // later stop request tears it down.
        android.util.Log.w(
            TAG,
            "kill-switch: ядро не поднялось (${reason}) — держим TUN, трафик " +
                "заблокирован",
        )
        CoreIpc.writeStatus(
            this,
            CoreIpc.CoreStatus(
                pid = android.os.Process.myPid(),
                state = CoreIpc.STATE_BLOCKED,
                locationId = currentLocationId.orEmpty(),
                country = currentCountry,
                upAt = 0L,
                hy2 = usingHy2,
                reason = reason,
            )
        )
        // TUN остаётся открытым; трафика через ядро нет, поэтому пуллеры
        // останавливаем.
        runCatching { trafficPoller?.cancel() }
        trafficPoller = null
        runCatching { tunnelProbePoller?.cancel() }
        tunnelProbePoller = null
        return START_NOT_STICKY
    }

    private var currentLocationId: String? = null
    private var currentCountry: String = ""

    /** Итог стартовой пробы. Успех → CORE_UP и поллер проб туннеля. Провал при
     *  stayOnProbeFail → CORE_UP, туннель помечается деградированным и
     *  держится в ожидании связи; иначе — CORE_FAILED и останов. */
    private fun onStartProbe(alive: Boolean, deadTunnelStopReason: String) {
        if (alive) {
            reportCoreUp()
            startTunnelProbePoller()
            return
        }
        // With stayOnProbeFail, a failed start probe still reports CORE_UP. The tunnel starts as
        // degraded, and the poller clears that on the first successful probe.
        if (stayOnProbeFail) {
            android.util.Log.w(
                TAG,
                "стартовая проба не прошла — держим туннель и ждём связи",
            )
            reportCoreUp()
            setDegraded(true)
            startTunnelProbePoller()
            return
        }
        android.util.Log.w(TAG, "туннель не пропускает трафик — сообщаем о сбое")
        CoreIpc.send(
            this, CoreIpc.EVENT_CORE_FAILED,
            REASON_TUNNEL_DEAD,
        )
        performStop(deadTunnelStopReason)
    }

    private fun setDegraded(value: Boolean) {
        // CORE_DEGRADED and CORE_UP are sent only on a real change. The setter is called from the
        // probe timer and the start-probe thread.
        if (degraded == value) return
        degraded = value
        writeUpStatus()
        if (value) {
            android.util.Log.w(TAG, "трафик через туннель не идёт — держим туннель и ждём восстановления")
            CoreIpc.send(
                this, CoreIpc.EVENT_CORE_DEGRADED,
            )
        } else {
            android.util.Log.i(TAG, "связь через туннель восстановилась")
            CoreIpc.send(
                this, CoreIpc.EVENT_CORE_UP,
            )
        }
        runCatching {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The notification is reposted with the same id so the title and text follow the
            // degraded flag.
            nm.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    /** Записывает статус «up» и шлёт CORE_UP, если остановка ещё не началась. */
    private fun reportCoreUp() {
        // A probe that completes after stopping began must not publish "up" or CORE_UP.
        if (stopRequested) return
        upAtMillis = System.currentTimeMillis()
        writeUpStatus()
        CoreIpc.send(
            this, CoreIpc.EVENT_CORE_UP,
        )
    }

    private fun writeUpStatus() {
        if (stopRequested) return
        CoreIpc.writeStatus(
            this,
            CoreIpc.CoreStatus(
                pid = android.os.Process.myPid(),
                state = CoreIpc.STATE_UP,
                locationId = currentLocationId.orEmpty(),
                country = currentCountry,
                upAt = upAtMillis,
                hy2 = usingHy2,
                degraded = degraded,
            )
        )
    }

    /** Проба живости туннеля через прокси поднятого ядра. */
    private fun probeTunnel(timeoutMs: Int? = null): Boolean {
        return if (usingXray) {
            if (timeoutMs != null) xrayRunner.probeThroughProxy(timeoutMs)
            else xrayRunner.probeThroughProxy()
        } else if (usingHy2) {
            if (timeoutMs != null) hysteria2Runner.probeThroughProxy(timeoutMs)
            else hysteria2Runner.probeThroughProxy()
        } else {
            true // у sing-box нет прокси-пробы — считаем туннель живым
        }
    }

    /** Периодическая проба туннеля: FAIL_STREAK подряд упавших проб помечают
     *  канал деградированным, успешная — снимает пометку. */
    private fun startTunnelProbePoller() {
        // A restart cancels the previous timer. failStreak and lastProbeAt are fresh per poller,
        // so the streak starts again from 0.
        tunnelProbePoller?.cancel()
        var failStreak = 0
        var lastProbeAt = System.currentTimeMillis()
        // This is a daemon timer. The first tick comes 15 s after start.
        tunnelProbePoller = Timer("vpn-tunnel-probe", true).also { t ->
            t.schedule(object : TimerTask() {
                override fun run() {
                    val period = if (degraded || failStreak > 0) TUNNEL_PROBE_DEGRADED_PERIOD_MS else TUNNEL_PROBE_PERIOD_MS
                    val now = System.currentTimeMillis()
                    // The timer ticks every 15 s, and this gate turns the ticks into the real
                    // probe period. The 1 s slack lets a slightly early tick still count. Healthy
                    // example: the poller starts at 0, the 15 s tick is skipped (15 < 29), and the
                    // probe runs at 30 s. When degraded or after one failure, the gate is 14 s, so
                    // every tick probes.
                    if (now - lastProbeAt < period - 1000) return
                    lastProbeAt = now

                    // An exception from the probe counts as a failed probe. It is caught here so
                    // it cannot escape run() and end the Timer thread.
                    val ok = runCatching { probeTunnel(TUNNEL_PROBE_TIMEOUT_MS) }.getOrDefault(false)
                    if (ok) {
                        failStreak = 0
                        setDegraded(false)
                    } else {
                        failStreak += 1
                        android.util.Log.w(TAG, "проба туннеля не прошла ($failStreak подряд)")
                        // Two failures in a row are needed to mark the tunnel degraded. Example: a
                        // probe fails at 30 s, the period drops to 15 s, and a second failure at
                        // 45 s sets degraded. Any success in between resets the streak.
                        if (failStreak >= TUNNEL_PROBE_FAIL_STREAK) {
                            setDegraded(true)
                        }
                    }
                }
            }, TUNNEL_PROBE_TICK_MS, TUNNEL_PROBE_TICK_MS)
        }
    }

    /** Раз в секунду шлёт CORE_TRAFFIC с трафиком сессии — из статистики
     *  ядра Xray или из счётчиков UID. */
    private fun startTrafficPoller() {
        trafficPoller?.cancel()
        val uid = android.os.Process.myUid()
        var baselineTaken = false
        // Источник счётчика выбирается один раз за сессию: статистика ядра,
        // если она доступна, иначе счётчики UID.
        var source: String? = null
        var undecidedTicks = 0
        var tick = 0L
        trafficPoller = Timer("vpn-traffic-poller", true).also { t ->
            t.schedule(object : TimerTask() {
                override fun run() {
                    tick += 1
                    val u = TunnelCounters.read(uid)
                    // The baseline is taken on the first tick, so the UID figures are per session.
                    // Deltas are clamped at 0 in case a counter reads lower than the baseline.
                    if (!baselineTaken) {
                        rxBaseline = u.rx
                        txBaseline = u.tx
                        baselineTaken = true
                    }
                    val uRx = (u.rx - rxBaseline).coerceAtLeast(0L)
                    val uTx = (u.tx - txBaseline).coerceAtLeast(0L)

                    // Once the source is "uid", Xray statistics are no longer requested.
                    val core =
                        if (usingXray && source != SOURCE_UID) xrayRunner.proxyTraffic(this@SingBoxService)
                        else null

                    if (source == null) {
                        // Пока ядро Xray не отдало статистику — копим решение
                        // (до 5 тиков), не пишем в лог и не шлём.
                        val resolved: String = when {
                            core != null -> SOURCE_CORE
                            !usingXray -> SOURCE_UID // sing-box/hy2 — только UID
                            else -> {
                                undecidedTicks += 1
                                // Ticks run at 0.5, 1.5, 2.5 s and so on. If Xray gives no
                                // statistics for 5 ticks (about 4.5 s), UID counters are used for
                                // the rest of the session. Until then nothing is sent.
                                if (undecidedTicks >= 5) SOURCE_UID else return
                            }
                        }
                        source = resolved
                        android.util.Log.i(
                            TAG,
                            "счётчики трафика: " +
                                if (resolved == SOURCE_CORE) "статистика ядра (через сервер VPN)" else "TrafficStats по UID",
                        )
                    }

                    val rxSession: Long
                    val txSession: Long
                    if (source == SOURCE_CORE) {
                        // Нет статистики ядра на этом тике — пропускаем, не
                        // подменяя данными UID.
                        val c = core ?: return
                        rxSession = c.down
                        txSession = c.up
                    } else {
                        rxSession = uRx
                        txSession = uTx
                    }

                    // With a 1 s period this logs roughly once a minute.
                    if (tick % 60L == 0L) {
                        android.util.Log.i(
                            TAG,
                            "трафик сессии: через сервер ↓${rxSession} ↑${txSession} Б; по UID ↓${uRx} ↑${uTx} Б",
                        )
                    }
                    runCatching {
                        CoreIpc.send(
                            this@SingBoxService,
                            CoreIpc.EVENT_TRAFFIC,
                            bytesIn = rxSession,
                            bytesOut = txSession,
                        )
                    }
                }
            }, 500L, 1000L)
        }
    }

    /**
     * The defaults match buildTun: MTU 1420, MSS 1300, fingerprint "chrome", DNS mode "SYSTEM" and
     * log level "WARN".
     */
    private fun xrayOptions(intent: Intent) = XrayRunner.XrayOptions(
        mtu = intent.getIntExtra(EXTRA_MTU, 1420),
        bypassLan = intent.getBooleanExtra(EXTRA_BYPASS_LAN, true),
        bypassRu = intent.getBooleanExtra(EXTRA_BYPASS_RU, true),
        dnsPrimary = intent.getStringExtra(EXTRA_DNS_PRIMARY).orEmpty(),
        dnsSecondary = intent.getStringExtra(EXTRA_DNS_SECONDARY).orEmpty(),
        tlsFingerprint = intent.getStringExtra(EXTRA_TLS_FINGERPRINT) ?: "chrome",
        fragmentReality = intent.getBooleanExtra(EXTRA_FRAGMENT_REALITY, false),
        dnsMode = intent.getStringExtra(EXTRA_DNS_MODE) ?: "SYSTEM",
        adBlockDns = intent.getStringExtra(EXTRA_ADBLOCK_DNS).orEmpty(),
        logLevel = intent.getStringExtra(EXTRA_LOG_LEVEL) ?: "WARN",
        mss = intent.getIntExtra(EXTRA_MSS, 1300),
        external = intent.getBooleanExtra(EXTRA_EXTERNAL, false),
    )

    override fun onRevoke() {
        // Система отозвала VPN — сообщаем и останавливаемся.
        CoreIpc.send(
            this, CoreIpc.EVENT_REVOKED,
        )
        performStop("revoked")
        super.onRevoke()
    }

    override fun onDestroy() {
        performStop("destroy")
        // isAlive is per process. onStartCommand sets it and onDestroy clears it.
        isAlive = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    private fun buildTun(intent: Intent): ParcelFileDescriptor {
        val mtu = intent.getIntExtra(EXTRA_MTU, 1420)
        val ipv6 = intent.getBooleanExtra(EXTRA_IPV6, false)
        val blockLeak = intent.getBooleanExtra(EXTRA_BLOCK_DNS_LEAK, true)
        val dns1 = intent.getStringExtra(EXTRA_DNS_PRIMARY).orEmpty().ifBlank { "1.1.1.1" }
        val dns2 = intent.getStringExtra(EXTRA_DNS_SECONDARY).orEmpty().ifBlank { "8.8.8.8" }
        val adBlockDns = intent.getStringExtra(EXTRA_ADBLOCK_DNS).orEmpty()

        val builder = Builder()
            .setSession(SESSION_NAME)
            .setMtu(mtu)
            .addAddress(LOCAL_IP4, 30)
            .addRoute("0.0.0.0", 0)
            .setBlocking(false)

        // Маршрут ::/0 добавляется только для профилей с захватом IPv6.
        val captureV6 = intent.getBooleanExtra(EXTRA_CAPTURE_V6, true)
        if (captureV6) {
            builder.addRoute("::", 0)
        } else {
            Log.i(TAG, "профиль без захвата IPv6 — ::/0 остаётся системе")
        }

        if (ipv6) {
            Log.i(TAG, "IPv6 запрошен пользователем — маршрут ::/0 в туннеле")
        }

        // An ad-block DNS replaces both the primary and secondary servers.
        if (adBlockDns.isNotBlank()) {
            builder.addDnsServer(adBlockDns)
        } else {
            builder.addDnsServer(dnsServerOrFallback(dns1))
            dnsServerOrFallback(dns2).takeIf { it.isNotBlank() }?.let { builder.addDnsServer(it) }
        }

        if (blockLeak) {
            builder.allowFamily(OsConstants.AF_INET)
            if (captureV6) builder.allowFamily(OsConstants.AF_INET6)
        }

        // Per-app splitting. INCLUDE with a non-empty list routes only the
        // listed packages through the tunnel; EXCLUDE lets the listed
        // packages bypass it. Otherwise only this app itself is excluded.
        val perAppMode = intent.getStringExtra(EXTRA_PER_APP_MODE).orEmpty().ifEmpty { "ALL" }
        val perAppList = intent.getStringArrayExtra(EXTRA_PER_APP_LIST).orEmpty().toList()
        when {
            // INCLUDE with an empty list falls to the default branch: only this app is excluded
            // and everything else is tunnelled.
            perAppMode == "INCLUDE" && perAppList.isNotEmpty() -> {
                var added = 0
                for (pkg in perAppList) {
                    // This app is never added, so under INCLUDE it stays outside the tunnel.
                    if (pkg == packageName) continue // не заворачиваем само приложение
                    // addAllowedApplication throws for a package that is not installed. The
                    // failure is logged, and the other packages and establish go on.
                    runCatching { builder.addAllowedApplication(pkg); added++ }
                        .onFailure { Log.w(TAG, "addAllowedApplication($pkg): ${it.message}") }
                }
                Log.i(TAG, "per-app INCLUDE: в туннеле только $added приложений")
                // With none of them allowed every app would be tunnelled, this one too: exclude it.
                if (added == 0) runCatching { builder.addDisallowedApplication(packageName) }
            }
            perAppMode == "EXCLUDE" -> {
                // Само приложение всегда идёт мимо туннеля.
                runCatching { builder.addDisallowedApplication(packageName) }
                var added = 0
                for (pkg in perAppList) {
                    if (pkg == packageName) continue // уже исключён выше
                    runCatching { builder.addDisallowedApplication(pkg); added++ }
                        .onFailure { Log.w(TAG, "addDisallowedApplication($pkg): ${it.message}") }
                }
                Log.i(TAG, "per-app EXCLUDE: мимо туннеля пущено $added приложений")
            }
            else -> {
                // Без split-туннелирования всё равно исключаем себя.
                runCatching { builder.addDisallowedApplication(packageName) }
            }
        }

        // Underlying network — системная сеть по умолчанию.
        runCatching { builder.setUnderlyingNetworks(null) }
        // VPN не помечается как лимитный канал (API 29+).
        if (Build.VERSION.SDK_INT >= 29) { runCatching { builder.setMetered(false) } }

        // Сбрасываем JVM-прокси и задаём туннелю прямой HTTP-прокси (API 29+).
        run {
            ProxySelector.setDefault(null)
            runCatching {
                if (Build.VERSION.SDK_INT >= 29) {
                    builder.setHttpProxy(
                        ProxyInfo.buildDirectProxy("", 0, emptyList()),
                    )
                }
            }
        }

        // establish returns null when VPN permission is missing or revoked. error throws, and
        // onStartCommand reports CORE_FAILED and stops.
        return builder.establish() ?: error("VpnService.Builder.establish() returned null")
    }

    private fun dnsServerOrFallback(value: String): String {
        // Quick syntactic check. Anything that doesn't look like an IP
        // falls back to 1.1.1.1.
        val isIp = value.matches(Regex("^[0-9a-fA-F:.]+$"))
        return if (isIp) value else "1.1.1.1"
    }

    /**
     * Tear down the tunnel and the core, then kill the process. Safe to call
     * multiple times — only the first call does the work.
     */
    private fun performStop(reason: String) {
        // Only the first caller gets past this. Later calls from onRevoke, onDestroy, the
        // notification or a probe thread only log.
        if (!stopOnce.compareAndSet(false, true)) {
            Log.i(TAG, "performStop reason=$reason — остановка уже идёт")
            return
        }
        Log.i(TAG, "performStop reason=$reason")

        // Помечаем «остановка идёт» до сброса статус-файла.
        CoreIpc.markStopping(this, android.os.Process.myPid())
        stopRequested = true

        // Статус ядра снимаем до остановки ядра ниже.
        CoreIpc.clearStatus(this, android.os.Process.myPid())

        runCatching { trafficPoller?.cancel() }
        trafficPoller = null
        runCatching { tunnelProbePoller?.cancel() }
        tunnelProbePoller = null

        // Stop transport cores before tearing TUN down.
        if (usingXray) runCatching { xrayRunner.stop() }
        if (usingHy2) runCatching { hysteria2Runner.stop() }
        if (!usingXray && !usingHy2) {
            runCatching { singBoxRunner.stop() }
        }
        runCatching { tunFd?.close() }
        tunFd = null

        usingXray = false
        usingHy2 = false

        // Сбрасываем JVM-прокси, если вызывающий этого просил.
        if (clearProxyOnStop) {
            runCatching {
                ProxySelector.setDefault(null)
                System.clearProperty("http.proxyHost")
                System.clearProperty("https.proxyHost")
            }
        }
        // Очищаем кэш DNS InetAddress.
        runCatching {
            // The InetAddress cache is reached through reflection. If the field or its clear
            // method is absent, runCatching swallows the error and this step is skipped.
            val cache = InetAddress::class.java.getDeclaredField("addressCache")
            cache.isAccessible = true
            val c = cache.get(null)
            if (c != null) c.javaClass.getDeclaredMethod("clear").invoke(c)
        }

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        CoreIpc.send(
            this,
            CoreIpc.EVENT_CORE_STOPPED,
            reason = reason,
        )

        // Короткая пауза, чтобы CORE_STOPPED успел уйти до завершения процесса.
        runCatching { Thread.sleep(80) }
        // The process ends here, so nothing after performStop in a caller is guaranteed to run.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_LOW — уведомление без звука и вибрации.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "VPN",
                NotificationManager.IMPORTANCE_LOW,
            )
            ch.setShowBadge(false)
            // Creating a channel that already exists is a no-op, so this is safe to repeat on
            // every rebuild.
            nm.createNotificationChannel(ch)
        }

        // FLAG_IMMUTABLE: на API 31+ флаг изменяемости обязателен.
        // FLAG_UPDATE_CURRENT: существующий PendingIntent обновляется.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val openAppPI = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                /*requestCode=*/0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        val stopIntent = Intent(this, SingBoxService::class.java).apply {
            action = ACTION_STOP
            putExtra(EXTRA_STOP_REASON, REASON_NOTIFICATION_STOP)
        }
        // Request code 1 keeps this PendingIntent distinct from the launch intent on code 0.
        // Tapping it delivers ACTION_STOP to onStartCommand with the notification-stop reason.
        val stopPI = PendingIntent.getService(
            this,
            /*requestCode=*/1,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_key)
            .setContentTitle(
                if (degraded) "Восстанавливаем соединение" else "VPN активен",
            )
            .setContentText(
                when {
                    // Example: degraded with the country "DE" shows "Нет связи с сервером · DE".
                    // When not degraded and no country is set, it shows "Подключение".
                    degraded && currentCountry.isNotBlank() -> "Нет связи с сервером · $currentCountry"
                    degraded -> "Нет связи с сервером"
                    currentCountry.isNotBlank() -> "Локация: $currentCountry"
                    else -> "Подключение"
                },
            )
            .setOngoing(true)
            .setColorized(true)
            .setColor(NOTIFICATION_COLOR)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSortKey("0")
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_media_pause, "Отключить", stopPI)

        if (openAppPI != null) builder.setContentIntent(openAppPI)
        return builder.build()
    }

    companion object {
        private const val TAG = "SingBoxService"
        const val ACTION_STOP = "com.torvaren.client.vpn.ACTION_STOP"
        const val EXTRA_STOP_REASON = "extra_stop_reason"
        const val REASON_TUNNEL_DEAD = "Туннель не пропускает трафик"
        const val REASON_NOTIFICATION_STOP = "notification-stop"

        const val EXTRA_CONFIG = "extra_config"
        const val EXTRA_SHARE_URI = "extra_share_uri"   // vless://, hysteria2://, ss://, trojan://
        const val EXTRA_XRAY_JSON = "extra_xray_json"
        const val EXTRA_MTU = "extra_mtu"
        const val EXTRA_IPV6 = "extra_ipv6"
        // Без захвата IPv6 маршрут ::/0 в TUN не добавляется.
        const val EXTRA_CAPTURE_V6 = "extra_capture_v6"
        const val EXTRA_BLOCK_DNS_LEAK = "extra_block_dns_leak"
        const val EXTRA_DNS_PRIMARY = "extra_dns_primary"
        const val EXTRA_DNS_SECONDARY = "extra_dns_secondary"
        /** LAN-трафик мимо VPN (по умолчанию включено). */
        const val EXTRA_BYPASS_LAN = "extra_bypass_lan"
        /** RU-трафик мимо VPN (по умолчанию включено). */
        const val EXTRA_BYPASS_RU = "extra_bypass_ru"
        const val EXTRA_COUNTRY = "extra_country"
        /**
         * Per-app split tunneling. [EXTRA_PER_APP_MODE] in {ALL, INCLUDE,
         * EXCLUDE} decides whether the listed package names go through or
         * around the tunnel; [EXTRA_PER_APP_LIST] is the package set.
         */
        const val EXTRA_PER_APP_MODE = "extra_per_app_mode"
        const val EXTRA_PER_APP_LIST = "extra_per_app_list"
        const val EXTRA_LOCATION_ID = "extra_location_id"
        // Настройки, передаваемые ядру Xray при запуске.
        const val EXTRA_TLS_FINGERPRINT = "extra_tls_fingerprint"
        const val EXTRA_FRAGMENT_REALITY = "extra_fragment_reality"
        const val EXTRA_DNS_MODE = "extra_dns_mode"
        const val EXTRA_ADBLOCK_DNS = "extra_adblock_dns"         // empty = disabled
        const val EXTRA_LOG_LEVEL = "extra_log_level"
        const val EXTRA_MSS = "extra_mss"
        const val EXTRA_EXTERNAL = "extra_external"
        // Сбрасывать ли JVM-прокси при остановке.
        const val EXTRA_CLEAR_PROXY_ON_STOP = "extra_clear_proxy_on_stop"
        // Kill switch: при сбое ядра удержать TUN с заблокированным трафиком
        // вместо остановки. По умолчанию включено. См. holdTunnelBlocked.
        const val EXTRA_KILL_SWITCH = "extra_kill_switch"
        // Держать туннель при провале стартовой пробы.
        const val EXTRA_STAY_ON_PROBE_FAIL = "extra_stay_on_probe_fail"

        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "vpn_channel"
        /** Цвет фона уведомления (setColor + setColorized). */
        private const val NOTIFICATION_COLOR = 0xFF080B13.toInt()
        private const val SESSION_NAME = "Guard Tunnel VPN"
        private const val SOURCE_CORE = "core"
        private const val SOURCE_UID = "uid"

        /** Адреса TUN-интерфейса. */
        private const val LOCAL_IP4 = "10.10.0.2"
        private const val LOCAL_IP6 = "fd00:1::2"

        /** Whether the VPN service is currently alive in this process. */
        @Volatile
        private var isAlive: Boolean = false
        @JvmStatic
        fun isAlive() = isAlive
    }
}
