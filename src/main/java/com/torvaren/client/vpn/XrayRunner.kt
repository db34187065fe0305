/*
 * Runs the Xray core through LibXray and connects tun2socks to it. A public start variant picks a
 * config builder (share link, upstream SOCKS address or a server's full JSON), and launch() writes
 * the built config to the cache directory, starts the core on that file and points tun2socks at
 * the SOCKS inbound the config declared. The builders also set shared fields: newSocksInbound sets
 * socksPort, socksUser and socksPass, and buildRouting or buildJsonServerConfig set apiPort.
 * tun2socks, probeThroughProxy and proxyTraffic read those fields later, so a config must be built
 * before they are used. initOnce prepares the core once per process, before any config is built,
 * and stop shuts down tun2socks, then the core, and returns the state flow to Idle.
 */
package com.torvaren.client.vpn

import android.content.Context
import android.net.VpnService
import android.system.Os
import android.system.OsConstants
import android.util.Log
import go.Seq
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.amnezia.vpn.protocol.xray.libXray.LibXray
import org.amnezia.vpn.protocol.xray.libXray.Tun2SocksConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Обёртка над LibXray (xray-core).
 *
 * Ядро читает конфиг с ДИСКА: в LibXray.runXray уходит путь к файлу,
 * а не JSON-текст. Конфиг строим сами, в формате Xray.
 */
@Singleton
class XrayRunner @Inject constructor() {

    /**
     * Counters read from the core's stats for the outbound tagged "proxy"; a counter that is not
     * reported stays 0.
     */
    data class Traffic(val up: Long, val down: Long)

    /**
     * Written only by this class: Starting at launch, then Running or Failed, and back to Idle in
     * stop.
     */
    private val _state = MutableStateFlow<XrayState>(XrayState.Idle)
    val state: StateFlow<XrayState> = _state

    /**
     * Becomes true only after both the core and tun2socks have started. launch uses it to ignore a
     * second start, and stop and proxyTraffic use it to decide whether there is anything to talk
     * to.
     */
    @Volatile private var running = false
    /**
     * The TUN descriptor given to launch. stop releases it through TunFdBarrier only if it is
     * positive, then sets it back to -1.
     */
    @Volatile private var tunFdNumber: Int = -1
    /**
     * Port of the core's stats API. 0 means there is no API to query, and stop zeroes it so
     * proxyTraffic returns null at once.
     */
    @Volatile private var apiPort: Int = 0
    /**
     * Set by newSocksInbound each time a config is built and read by tun2socks setup and the
     * probe; 0 until the first build.
     */
    private var socksPort = 0
    /**
     * Used both by probeThroughProxy and by the JSON-config routing rule that forces this host
     * through "proxy", so the probe really tests the tunnel.
     */
    private val PROBE_HOST = "connectivitycheck.gstatic.com"
    private val PROBE_PATH = "/generate_204"
    /**
     * Credentials of the SOCKS inbound, regenerated on every config build. tun2socks and the probe
     * must use the values from the same build as the config the core is running.
     */
    private var socksUser = ""
    private var socksPass = ""

    /**
     * Settings read by the config builders. launch also passes the whole object to the dialer
     * controller it registers.
     */
    data class XrayOptions(
        val mtu: Int = 1420,
        val bypassLan: Boolean = true,
        val bypassRu: Boolean = true,
        val dnsPrimary: String = "",        // пусто → 1.1.1.1 и 8.8.8.8
        val dnsSecondary: String = "",
        val tlsFingerprint: String = "chrome",
        val fragmentReality: Boolean = false,
        val dnsMode: String = "SYSTEM",     // SYSTEM / DOH / DOT(→DoH) / DOQ
        val adBlockDns: String = "",
        val logLevel: String = "WARN",
        val mss: Int = 1300,
        // true → импортированный серверный конфиг: ключ в нём свой, и мы его
        // не трогаем (ни удаление flow, ни смена отпечатка, ни закрепление пина).
        val external: Boolean = false,
    )

    /**
     * Share-link path with no fallback, so if the core rejects the config, launch throws.
     */
    fun start(context: Context, service: VpnService, shareUri: String, tunFd: Int, opts: XrayOptions = XrayOptions()) {
        launch(context, service, tunFd, opts, fallbackConfig = null) { buildXrayConfig(context, shareUri, opts) }
    }

    /**
     * Цепочка: Xray ходит к серверу через локальный SOCKS5 [upstreamSocks]
     * ("хост:порт"), а правила маршрутизации остаются прежними.
     */
    fun startChained(context: Context, service: VpnService, upstreamSocks: String, tunFd: Int, opts: XrayOptions = XrayOptions()) {
        // Also has no fallback. The proxy outbound is a plain socks client to the upstream
        // address, with no stream settings.
        launch(context, service, tunFd, opts, fallbackConfig = null) { buildChainedConfig(upstreamSocks, opts) }
    }

    /**
     * Сервер прислал целый серверный JSON-конфиг. Берём из него выходы,
     * правила и DNS, дополняем собственным SOCKS-входом и запускаем.
     *
     * Запасной путь отличается одним: правила и DNS серверного конфига
     * выкидываются, остаётся только тоннель сервера.
     */
    fun startJson(context: Context, service: VpnService, serverJson: String, tunFd: Int, opts: XrayOptions = XrayOptions()) {
        // Гео-файлы читаются при сборке конфига, а её launch() вызывает уже
        // после initOnce(), которая их раскладывает.
        val geo = File(assetsDir(context), "")
        // Both lambdas run inside launch after initOnce. The primary config keeps only server
        // rules whose geo codes are known, and the fallback is built only if the core rejects the
        // primary.
        launch(
            context, service, tunFd, opts,
            // запасной путь: без правил и DNS сервера
            fallbackConfig = { buildJsonServerConfig(serverJson, geo, opts, false) },
            // основной путь: оставляем только правила, чьи гео-коды есть в гео-файлах
            buildConfig = { buildJsonServerConfig(serverJson, geo, opts, true) },
        )
    }

    /**
     * Order of steps: one-time core init, socket controller registration, config build, config
     * file write, runXray, an optional retry with the fallback config, then tun2socks. Any failure
     * logs the error, publishes Failed and rethrows the exception to the caller.
     */
    private fun launch(
        ctx: Context,
        vpn: VpnService,
        tunFd: Int,
        opts: XrayOptions,
        fallbackConfig: (() -> JSONObject)? = null,
        buildConfig: () -> JSONObject,
    ) {
        // A start while already running returns without touching the state or the descriptor.
        if (running) {
            Log.w(TAG, "already running, ignoring start")
            return
        }
        _state.value = XrayState.Starting
        // Recorded before anything can fail, so that after a successful start stop can release
        // this descriptor.
        tunFdNumber = tunFd
        try {
            // Must come before buildConfig, because the JSON path reads the geo files that
            // initOnce extracts.
            initOnce(ctx)

            // контроллеры сокетов ядра регистрируем до его запуска
            val dErr = LibXray.registerDialerController(ProtectingDialerController(vpn, this, opts))
            if (!dErr.isNullOrBlank()) {
                Log.w(TAG, "registerDialerController: $dErr")
            }
            LibXray.registerListenerController(ProtectOnlyDialerController(vpn))

            // Building the config also sets socksPort, socksUser, socksPass and apiPort; the
            // tun2socks setup below reads them.
            val config = buildConfig()
            val cacheDir = ctx.cacheDir
            val configPath = File(cacheDir, "xray-config.json")
            // The core reads its config from disk, so this file is overwritten on every launch.
            configPath.writeText(config.toString())
            val errMsg = LibXray.runXray(
                File(assetsDir(ctx), "").absolutePath,
                configPath.absolutePath,
                0L,
            )
            // A null or blank result means success; any other text is the core's error message.
            if (!errMsg.isNullOrBlank()) {
                if (fallbackConfig == null) {
                    throw IllegalStateException("LibXray.runXray failed: $errMsg")
                }
                // Основной конфиг не принят — поднимаем запасной.
                Log.w(TAG, "ядро не приняло конфигурацию ($errMsg) — запускаем запасную")
                // Stops whatever part of the core may be up before the retry. Errors are ignored
                // because only the retry's result matters.
                try { LibXray.stopXray() } catch (_: Throwable) {}
                // Building the fallback calls newSocksInbound again, which picks a new SOCKS port
                // and credentials. tun2socks below therefore gets the fallback's values, not the
                // primary's.
                configPath.writeText(fallbackConfig().toString())
                val retry = LibXray.runXray(File(assetsDir(ctx), "").absolutePath, configPath.absolutePath, 0L)
                if (!retry.isNullOrBlank()) {
                    throw IllegalStateException("LibXray.runXray failed: $retry")
                }
            }
            Log.i(TAG, "xray ${LibXray.xrayVersion()} started")

            // tun2socks гонит пакеты из TUN в локальный SOCKS-вход ядра
            val cfg = Tun2SocksConfig()
            // With default options the MTU is 1420.
            cfg.setMTU(opts.mtu.toLong())
            cfg.setProxy("socks5://" + socksUser + ":" + socksPass + "@127.0.0.1:" + socksPort)
            cfg.setDevice("fd://" + tunFd)
            cfg.setLogLevel("warning")
            // If tun2socks fails, the core is stopped so it does not keep running with nothing
            // feeding it; the catch below then publishes Failed.
            val tErr = LibXray.startTun2Socks(cfg, tunFd.toLong())
            if (!tErr.isNullOrBlank()) {
                try { LibXray.stopXray() } catch (_: Throwable) {}
                throw IllegalStateException("LibXray.startTun2Socks failed: $tErr")
            }

            // The only place running becomes true.
            running = true
            _state.value = XrayState.Running
            // Logs the SOCKS port and the TUN descriptor.
            Log.i(TAG, "" + socksPort + "" + tunFd)
        } catch (t: Throwable) {
            // Resets running and publishes Failed with the message, or with the class name when
            // there is no message, then rethrows the exception so the caller sees it.
            Log.e(TAG, "xray start failed", t)
            running = false
            _state.value = XrayState.Failed(t.message ?: t.javaClass.simpleName)
            throw t
        }
    }

    /**
     * When not running, stop only moves the state to Idle, for example after Failed. Otherwise it
     * stops tun2socks first, then the core, each in its own try, so one failure does not block the
     * other.
     */
    fun stop() {
        if (!running) {
            if (_state.value != XrayState.Idle) _state.value = XrayState.Idle
            return
        }
        try {
            // A non-blank result from stopTun2Socks is an error text and is only logged.
            LibXray.stopTun2Socks()?.takeIf { it.isNotBlank() }?.let { Log.w(TAG, "" + it) }
        }
        catch (t: Throwable) { Log.w(TAG, "", t) }
        try {
            LibXray.stopXray()?.takeIf { it.isNotBlank() }?.let { Log.w(TAG, "stopXray: $it") }
        } catch (t: Throwable) { Log.w(TAG, "stopXray", t) }
        // Only a positive descriptor is released, and it is cleared so a second stop cannot
        // release it again.
        if (tunFdNumber > 0) {
            TunFdBarrier.release(tunFdNumber)
            tunFdNumber = -1
        }
        running = false
        // Zeroing apiPort makes proxyTraffic return null until the next config build.
        apiPort = 0
        _state.value = XrayState.Idle
        Log.i(TAG, "xray stopped")
    }

    /**
     * Трафик через ядро — из статистики outbound'а "proxy".
     * null, если ядро не запущено, API не отвечает или статистика недоступна.
     */
    fun proxyTraffic(context: Context): Traffic? {
        // apiPort is read once, so the check and the query use the same value even if stop runs at
        // the same time.
        val port = apiPort
        if (!running || port <= 0) return null
        // Сначала проверяем, что API-порт вообще слушает.
        val alive = runCatching {
            // A TCP connect with a 300 ms timeout, so a dead API port fails quickly instead of
            // leaving queryStats to wait.
            Socket().use { it.connect(InetSocketAddress("", port), 300) }
        }.isSuccess
        if (!alive) return null
        return runCatching {
            val outDir = File(context.cacheDir, "xray-stats").apply { mkdirs() }
            // queryStats writes stats.json into outDir, and the file is read back below. A missing
            // "stat" array gives Traffic(0, 0).
            val err = LibXray.queryStats("127.0.0.1:" + port, outDir.absolutePath)
            if (!err.isNullOrBlank()) throw IllegalStateException(err)
            val stats = JSONObject(File(outDir, "stats.json").readText())
                .optJSONArray("stat") ?: JSONArray()
            var up = 0L
            var down = 0L
            for (i in 0 until stats.length()) {
                val s = stats.optJSONObject(i) ?: continue
                // Values arrive as strings, and an unparsable value counts as 0. For example, an
                // uplink entry with value "1200" and no downlink entry gives Traffic(1200, 0).
                // Entries for other names are ignored.
                val v = s.optString("value", "0").toLongOrNull() ?: 0L
                when (s.optString("name")) {
                    "outbound>>>proxy>>>traffic>>>uplink" -> up = v
                    "outbound>>>proxy>>>traffic>>>downlink" -> down = v
                }
            }
            Traffic(up, down)
        }.onFailure {
            Log.w(TAG, "статистика ядра недоступна: ${it.message}")
        }.getOrNull()
    }

    /**
     * Проверка связи: HTTP-запрос к [PROBE_HOST] через локальный SOCKS-вход ядра.
     * true, если пришёл HTTP-ответ.
     */
    fun probeThroughProxy(timeoutMs: Int = 12000): Boolean {
        // A SOCKS5 client written out by hand. It returns false before the first connect if no
        // config has been built yet.
        val port = socksPort
        if (port <= 0) return false
        return runCatching {
            Socket().use { sock ->
                sock.soTimeout = timeoutMs
                sock.connect(InetSocketAddress("", port), timeoutMs)
                val out = sock.getOutputStream()
                val inp = sock.getInputStream()
                // Greeting: version 5, one method offered, method 2 (username/password). The
                // server must answer by choosing method 2.
                out.write(byteArrayOf(5, 1, 2))
                out.flush()
                val hello = ByteArray(2)
                if (inp.read(hello) != 2 || hello[1].toInt() != 2) return@use false
                // вход ядра защищён логином и паролем
                val u = socksUser.toByteArray(Charsets.UTF_8)
                val pw = socksPass.toByteArray(Charsets.UTF_8)
                val auth = ByteArrayOutputStream()
                // Username/password sub-negotiation: version 1, then each field as a one-byte
                // length followed by its bytes. The 16- and 32-byte credentials fit, and a reply
                // status of 0 means accepted.
                auth.write(1)
                auth.write(u.size)
                auth.write(u)
                auth.write(pw.size)
                auth.write(pw)
                out.write(auth.toByteArray())
                out.flush()
                val authRes = ByteArray(2)
                if (inp.read(authRes) != 2 || authRes[1].toInt() != 0) return@use false
                // соединение с PROBE_HOST, порт 80
                val host = PROBE_HOST.toByteArray(Charsets.UTF_8)
                val req = ByteArrayOutputStream()
                // CONNECT request: version 5, command 1 (connect), reserved 0, address type 3
                // (domain name), then the name's length and bytes and a big-endian port, where
                // bytes 0 and 80 give port 80.
                req.write(byteArrayOf(5, 1, 0, 3))
                req.write(host.size)
                req.write(host)
                req.write(0)
                req.write(80)
                out.write(req.toByteArray())
                out.flush()
                // A reply with an IPv4 bound address is 10 bytes. Only one read is made, and it
                // must return at least 2 bytes with status 0.
                val rep = ByteArray(10)
                if (inp.read(rep) < 2 || rep[1].toInt() != 0) {
                    Log.w(TAG, "проба: SOCKS отказал, код=${rep.getOrNull(1)}")
                    return@use false
                }
                out.write(
                    "GET $PROBE_PATH HTTP/1.1\r\nHost: $PROBE_HOST\r\nConnection: close\r\n\r\n"
                        .toByteArray(Charsets.UTF_8),
                )
                out.flush()
                // Only the first read of up to 64 bytes is checked. Any reply starting with
                // "HTTP/" counts, whatever its status code, so both 204 and 500 give true.
                val head = ByteArray(64)
                val n = inp.read(head)
                val line = if (n > 0) String(head, 0, n, Charsets.UTF_8) else ""
                val ok = line.startsWith("HTTP/")
                Log.i(TAG, "проба через прокси: " + (if (ok) line.lineSequence().first() else "ответа нет"))
                ok
            }
        }.getOrElse {
            // Any exception, including a read timeout from soTimeout, gives false.
            Log.w(TAG, "проба через прокси не прошла: ${it.message}")
            false
        }
    }

    // ────────────────────── конфиг ──────────────────────

    /** Конфиг из share-ссылки: outbound собирает ядро, остальное — [assembleConfig]. */
    private fun buildXrayConfig(ctx: Context, shareUri: String, opts: XrayOptions): JSONObject {
        // share-ссылку в outbound JSON переводит само ядро, через файлы
        var uri = shareUri
        // The core converts the share link into outbound JSON, using these two files in the cache
        // directory as input and output.
        val cacheDir = ctx.cacheDir
        val shareFile = File(cacheDir, "xray-share.txt")
        val outboundFile = File(cacheDir, "xray-outbound.json")
        // отпечаток TLS подставляем только в свою ссылку
        if (!opts.external) {
            // applyFingerprint only rewrites an fp parameter that is already present in the link.
            uri = applyFingerprint(shareUri, opts.tlsFingerprint)
        }
        Log.i(TAG, "fp в share-URI: ${Regex("").find(uri)?.value}")
        shareFile.writeText(uri)
        // Conversion errors are thrown here, and launch's catch turns them into Failed.
        val cErr = LibXray.convertShareTextToXrayJson(shareFile.absolutePath, outboundFile.absolutePath)
        if (!cErr.isNullOrBlank()) {
            throw IllegalStateException("convertShareTextToXrayJson: $cErr")
        }
        // Guards against a conversion that reported success but wrote nothing.
        if (!outboundFile.exists() || outboundFile.length() == 0L) {
            throw IllegalStateException("convertShareTextToXrayJson produced no output file")
        }
        val outboundRoot = runCatching { JSONObject(outboundFile.readText()) }
            .getOrElse { throw IllegalStateException("convertShareTextToXrayJson output is not JSON") }
        val outbounds = outboundRoot.optJSONArray("outbounds") ?: JSONArray()
        if (outbounds.length() <= 0) {
            throw IllegalStateException("shareUri produced no outbound")
        }
        // Берём только первый outbound; direct, block и frag описываем сами
        val proxyOutbound = outbounds.getJSONObject(0).apply {
            put("tag", "proxy")
            // flow у пользователей убираем только в своих ссылках:
            // импортированный конфиг не правим
            val ss = optJSONObject("settings")
            // Removes flow from every user of every vnext entry, but only for the app's own links.
            if (!opts.external) ss?.optJSONArray("vnext")?.let { vl ->
                for (v in 0 until vl.length()) {
                    vl.optJSONObject(v)?.optJSONArray("users")?.let { us ->
                        for (u in 0 until us.length()) {
                            us.optJSONObject(u)?.remove("flow")
                        }
                    }
                }
            }
        }

        val stream = proxyOutbound.optJSONObject("streamSettings")

        // у импортированного конфига убираем allowInsecure
        if (opts.external) {
            // For imported configs, allowInsecure is removed from tlsSettings when it is present.
            stream?.optJSONObject("tlsSettings")?.let { ts ->
                if (ts.has("allowInsecure")) {
                    ts.remove("allowInsecure")
                    Log.i(TAG, "свой ключ: allowInsecure этим ядром не поддерживается — убран")
                }
            }
        }

        // pin из своей ссылки закрепляет сертификат сервера
        val pin: String? = if (opts.external) null else extractUriParam(shareUri, "pin")
        if (stream != null && stream.optString("security") == "tls") {
            if (!pin.isNullOrBlank()) {
                val ts = stream.optJSONObject("tlsSettings") ?: JSONObject().also {
                    stream.put("tlsSettings", it)
                }
                ts.put("pinnedPeerCertSha256", JSONArray().put(pin))
                Log.i(TAG, "TLS pinned to server cert from config")
            }
        }

        // параметры xhttp дотаскиваем из share-ссылки, см. applyXhttpSettings
        stream?.let { applyXhttpSettings(it, shareUri) }
        // адрес сервера резолвим заранее, см. pinServerAddress
        pinServerAddress(ctx, proxyOutbound, stream)

        return assembleConfig(proxyOutbound, stream, opts)
    }

    /**
     * Подменяет имя сервера в аутбаунде на IP, полученный системным DNS
     * (мимо тоннеля). Пустые SNI/Host перед подменой заполняются именем сервера.
     * Если имя не разрешилось, берётся прошлый сохранённый адрес.
     */
    private fun pinServerAddress(ctx: Context, proxyOutbound: JSONObject, stream: JSONObject?) {
        // Only the first vnext entry is changed, or the first servers entry when there is no
        // vnext. Without either, nothing is done.
        val settings = proxyOutbound.optJSONObject("settings") ?: return
        val server = settings.optJSONArray("vnext")?.optJSONObject(0)
            ?: settings.optJSONArray("servers")?.optJSONObject(0)
            ?: return
        val host = server.optString("address")
        // уже адрес — подменять нечего
        if (host.isBlank() || host.contains(':') || IPV4.matches(host)) return

        val prefs = ctx.getSharedPreferences(RESOLVED_PREFS, Context.MODE_PRIVATE)
        // резолв в отдельном потоке, ждём не дольше RESOLVE_TIMEOUT_MS
        val resolved: String? = runCatching {
            // The lookup runs on a fresh thread so the caller can stop waiting after
            // RESOLVE_TIMEOUT_MS (3 s). Only an IPv4 result is taken; if there is none, the result
            // is null and the stored address is used.
            val fut = FutureTask(
                Callable<String?> {
                    InetAddress.getAllByName(host)
                        .firstOrNull { it is Inet4Address }?.hostAddress
                },
            )
            Thread(fut, "resolve-server").start()
            // Throws TimeoutException on timeout, or ExecutionException wrapping the lookup's own
            // error, which is unwrapped below for the log.
            fut.get(RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }.onFailure {
            val cause = it.cause ?: it
            Log.w(TAG, "" + host + ": " + cause.javaClass.simpleName + " " + (cause.message ?: ""))
        }.getOrNull()

        // удачный ответ запоминаем, при неудаче берём прошлый
        val pinned: String? = resolved?.also {
            prefs.edit().putString(host, it).apply()
        } ?: prefs.getString(host, null)?.also {
            Log.w(TAG, "" + host + " не разрешился — берём прошлый " + it)
        }
        if (pinned == null) {
            Log.w(TAG, "" + host + " не разрешился — оставляем имя")
            return
        }

        // SNI/Host фиксируем до подмены, иначе после неё они уже не восстановятся
        stream?.let { st ->
            if (st.optString("security") == "tls") {
                // SNI is filled only when security is tls and serverName is blank; tlsSettings is
                // created if it is missing.
                val tls = st.optJSONObject("tlsSettings") ?: JSONObject().also { st.put("tlsSettings", it) }
                if (tls.optString("serverName").isBlank()) tls.put("serverName", host)
            }
            // Maps the stream's network to the settings object that carries the HTTP Host; other
            // networks get no host entry.
            val transport = when (st.optString("network")) {
                "httpupgrade" -> "httpupgradeSettings"
                "ws" -> "wsSettings"
                "xhttp", "splithttp" -> "xhttpSettings"
                else -> null
            }
            if (transport != null) {
                val t = st.optJSONObject(transport) ?: JSONObject().also { st.put(transport, it) }
                if (t.optString("host").isBlank()) t.put("host", host)
            }
        }

        // From here on the core connects to the IP, while the name survives only in SNI and Host.
        server.put("address", pinned)
        Log.i(TAG, "адрес сервера " + host + "" + pinned + " (системным DNS, мимо тоннеля)")
    }

    /** Цепной конфиг: сервер за локальным SOCKS5 [upstreamSocks]. */
    private fun buildChainedConfig(upstreamSocks: String, opts: XrayOptions): JSONObject {
        val host = upstreamSocks.substringBeforeLast(':', "")
        val port = upstreamSocks.substringAfterLast(':', "").toIntOrNull()
        if (host.isBlank() || port == null || port <= 0) {
            throw IllegalStateException("bad upstream SOCKS5 address: $upstreamSocks")
        }
        val proxyOutbound = JSONObject()
            .put("tag", "proxy")
            .put("protocol", "socks")
            .put("settings", JSONObject().put("servers", JSONArray().put(
                JSONObject().put("address", host).put("port", port),
            )))
        // With no stream settings, assembleConfig adds neither fragmentation nor the QUIC block.
        return assembleConfig(proxyOutbound, null, opts)
    }

    /**
     * Конфиг из серверного JSON. [withRules] = false — запасной запуск:
     * правила и DNS сервера выкидываются.
     */
    private fun buildJsonServerConfig(serverJson: String, geoDir: File, opts: XrayOptions, withRules: Boolean): JSONObject {
        // The primary build keeps only server rules whose geo codes appear in the loaded geo
        // files; the fallback build drops the server's routing and DNS.
        val server = XrayJsonServer.parse(serverJson)
        if (withRules) {
            // оставляем только правила, чьи гео-коды есть в гео-файлах
            server.keepUsable(GeoCodes.load(geoDir))
        } else {
            server.dropRoutingAndDns()
        }
        val socksInbound = newSocksInbound()
        val rules = JSONArray()
        // проба связи всегда идёт через тоннель
        rules.put(JSONObject()
            .put("type", "field")
            .put("domain", JSONArray().put("full:$PROBE_HOST"))
            .put("outboundTag", "proxy"))
        if (opts.bypassLan) {
            rules.put(JSONObject()
                .put("type", "field")
                .put("ip", JSONArray().put("geoip:private"))
                .put("outboundTag", "direct"))
        }
        for (rule in server.rules) {
            rules.put(rule)
        }
        rules.put(JSONObject()
            .put("type", "field")
            .put("ip", JSONArray().put("::/0"))
            .put("outboundTag", "block"))
        // The UDP/443 block is added only when the server's transport is in HTTP_TRANSPORTS and
        // proxyFirst is set.
        if (server.network in HTTP_TRANSPORTS && server.proxyFirst) {
            rules.put(JSONObject()
                .put("type", "field")
                .put("network", "udp")
                .put("port", "443")
                .put("outboundTag", "block"))
        }
        // Copied through toString so that changing it here leaves server.routing untouched.
        // domainStrategy is set only if the server gave none, and the server's rules are replaced
        // by the list built above.
        val routing = JSONObject(server.routing.toString())
        if (!routing.has("domainStrategy")) {
            routing.put("domainStrategy", "")
        }
        routing.put("rules", rules)
        // Reserved here as well, so proxyTraffic can read this config's stats.
        apiPort = acquireFreeLocalPort()
        val logSection = JSONObject().put("loglevel", xrayLogLevel(opts.logLevel))
        // The access log stays on only at DEBUG and INFO; the comparison ignores case.
        if (!setOf("DEBUG", "INFO").contains(opts.logLevel.uppercase(Locale.ROOT))) {
            logSection.put("access", "none")
        }
        val config = JSONObject()
            .put("log", logSection)
            .put("stats", JSONObject())
            .put("api", JSONObject()
                .put("tag", "api")
                .put("listen", "127.0.0.1:" + apiPort)
                .put("services", JSONArray().put("StatsService")))
            .put("policy", JSONObject()
                .put("system", JSONObject()
                    .put("statsOutboundUplink", true)
                    .put("statsOutboundDownlink", true)))
            .put("dns", server.dns ?: dnsSection(opts))
            .put("inbounds", JSONArray().put(socksInbound))
            .put("outbounds", server.outbounds)
            .put("routing", routing)
        // Top-level keys from server.extra are copied last, so they overwrite any section of the
        // same name built above.
        val keys = server.extra.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            config.put(key, server.extra.get(key))
        }
        Log.i(
            TAG,
            "сервер подписки JSON: выходов " + server.outbounds.length() +
                ", правил подписки " + server.rules.size +
                ", DNS " + (if (server.dns != null) "" else "") +
                (if (withRules) "" else " (запасной запуск)"),
        )
        return config
    }

    /** Достаёт значение параметра из query share-ссылки, с URL-декодированием. */
    private fun extractUriParam(uri: String, name: String): String? {
        // The query is the text between '?' and '#', split on '&'. Pairs with an empty key or no
        // '=' are skipped, and the first matching key wins. For example, "...?pin=a%2Bb#x" gives
        // "a+b" for "pin", while a raw '+' decodes to a space. A decoding error returns null
        // without trying later pairs.
        val q = uri.substringAfter('?', "").substringBefore('#')
        if (q.isEmpty()) return null
        for (pair in q.split('&')) {
            val i = pair.indexOf('=')
            if (i <= 0) continue
            if (pair.substring(0, i) != name) continue
            return runCatching {
                URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            }.getOrNull()
        }
        return null
    }

    /** Общая часть: SOCKS-инбаунд + DNS + маршрутизация + системные аутбаунды + фрагментация. */
    private fun assembleConfig(
        proxyOutbound: JSONObject,
        stream: JSONObject?,
        opts: XrayOptions,
    ): JSONObject {
        // Called before buildRouting, and both steps set fields: the SOCKS port and credentials
        // here, the API port there.
        val socksInbound = newSocksInbound()
        return buildRouting(proxyOutbound, stream, opts, socksInbound, dnsSection(opts))
    }

    // ────────────────────── сборка секций ──────────────────────

    /** SOCKS-вход ядра для tun2socks, на свободном локальном порту. */
    private fun newSocksInbound(): JSONObject {
        // Each call replaces the port and credentials, so the most recent build decides what
        // tun2socks and the probe use.
        socksPort = acquireFreeLocalPort()
        // случайные логин и пароль на каждый запуск
        socksUser = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
        socksPass = UUID.randomUUID().toString().replace("-", "")
        return JSONObject()
            .put("tag", "socks-in")
            .put("port", socksPort)
            .put("listen", "127.0.0.1")
            .put("protocol", "socks")
            .put("settings", JSONObject()
                .put("auth", "password")
                .put("accounts", JSONArray().put(
                    JSONObject().put("user", socksUser).put("pass", socksPass),
                ))
                .put("udp", true))
            // routeOnly: имя из сниффинга идёт только в маршрутизацию
            .put("sniffing", JSONObject()
                .put("enabled", true)
                .put("routeOnly", true)
                .put("destOverride", JSONArray().put("http").put("tls").put("quic")))
    }

    /**
     * DNS-серверы: DNS с блокировкой рекламы, если задан; иначе основной и
     * запасной из настроек (по режиму DNS), а без них — 1.1.1.1 и 8.8.8.8.
     */
    private fun dnsSection(opts: XrayOptions): JSONObject {
        // A set ad-block DNS is used alone, with neither the configured servers nor the extra
        // bypassRu entry.
        val dnsServers = JSONArray()
        if (opts.adBlockDns.isNotBlank()) {
            dnsServers.put(opts.adBlockDns)
        } else {
            if (opts.dnsPrimary.isNotBlank()) {
                dnsServers.put(dnsServerUri(opts.dnsPrimary, opts.dnsMode))
            }
            if (opts.dnsSecondary.isNotBlank()) {
                dnsServers.put(dnsServerUri(opts.dnsSecondary, opts.dnsMode))
            }
            if (dnsServers.length() == 0) {
                dnsServers.put("1.1.1.1")
                dnsServers.put("8.8.8.8")
            }
            if (opts.bypassRu) {
                // Shifts every entry up one index to free slot 0. Two entries [A, B] become [A, B,
                // B] at i=2, then [A, A, B] at i=1, and the next line writes slot 0 over the first
                // A.
                for (i in dnsServers.length() downTo 1) dnsServers.put(i, dnsServers.get(i - 1))
                dnsServers.put(0, "")
            }
        }
        return JSONObject()
            .put("servers", dnsServers)
            .put("queryStrategy", "")
    }

    private fun buildRouting(
        proxyOutbound: JSONObject,
        stream: JSONObject?,
        opts: XrayOptions,
        socksInbound: JSONObject,
        dnsSection: JSONObject,
    ): JSONObject {
        // Rule order: ad-block DNS via proxy, LAN direct, all IPv6 blocked, ru IPs direct, then
        // QUIC blocked. Because the IPv6 block comes first, IPv6 ru addresses are blocked rather
        // than sent direct.
        val rules = JSONArray()

        // The ad-block DNS address is used as an IP matcher, so traffic to it is sent through the
        // tunnel.
        if (opts.adBlockDns.isNotBlank()) {
            rules.put(JSONObject()
                .put("type", "field")
                .put("ip", JSONArray().put(opts.adBlockDns))
                .put("outboundTag", "proxy"))
        }

        if (opts.bypassLan) {
            rules.put(JSONObject()
                .put("type", "field")
                .put("ip", JSONArray().put("geoip:private"))
                .put("outboundTag", "direct"))
        }

        // IPv6 целиком блокируем
        rules.put(JSONObject()
            .put("type", "field")
            .put("ip", JSONArray().put("::/0"))
            .put("outboundTag", "block"))

        if (opts.bypassRu) {
            rules.put(JSONObject()
                .put("type", "field")
                .put("ip", JSONArray().put("geoip:ru"))
                .put("outboundTag", "direct"))
        }

        // QUIC (UDP/443) через тоннель закрываем при HTTP-транспортах
        if (HTTP_TRANSPORTS.contains(stream?.optString("network").orEmpty().lowercase(Locale.ROOT))) {
            rules.put(JSONObject()
                .put("type", "field")
                .put("network", "udp")
                .put("port", "443")
                .put("outboundTag", "block"))
            Log.i(TAG, "QUIC через тоннель закрыт (транспорт ${stream?.optString("network")}) — браузеры пойдут по TCP")
        }

        val routing = JSONObject()
            .put("domainStrategy", "")
            .put("rules", rules)

        // ClientHello дробим через freedom-аутбаунд "frag": для TLS всегда,
        // для REALITY — по настройке fragmentReality; импортированный конфиг не трогаем.
        val security: String
        // For example, security=reality with fragmentReality=false gives no fragmentation, while
        // tls always gives it unless the config is external.
        run {
            security = stream?.optString("security").orEmpty()
            val wantFrag = !opts.external &&
                (security == "tls" ||
                    (security == "reality" && opts.fragmentReality))
            if (wantFrag) {
                (stream ?: JSONObject().also { proxyOutbound.put("streamSettings", it) })
                    .let { st ->
                        val sockopt = st.optJSONObject("sockopt") ?: JSONObject().also {
                            st.put("sockopt", it)
                        }
                        // dialerProxy makes the core open the proxy outbound's connections through
                        // the "frag" outbound defined in fragmentOutbound.
                        sockopt.put("dialerProxy", TAG_FRAGMENT)
                        Log.i(TAG, "ClientHello будет дробиться (security=$security)")
                    }
            }
        }

        // API статистики ядра на свободном локальном порту — из него читает proxyTraffic
        apiPort = acquireFreeLocalPort()

        // The proxy outbound is first in the list, and the core uses the first outbound for
        // traffic that no rule matches, so unmatched traffic goes through the tunnel.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", xrayLogLevel(opts.logLevel))
                .apply {
                    // журнал доступа — только на уровнях DEBUG и INFO
                    if (!setOf("DEBUG", "INFO").contains(opts.logLevel.uppercase(Locale.ROOT))) {
                        put("access", "none")
                    }
                })
            .put("stats", JSONObject())
            .put("api", JSONObject()
                .put("tag", "api")
                .put("listen", "127.0.0.1:" + apiPort)
                .put("services", JSONArray().put("StatsService")))
            .put("policy", JSONObject()
                .put("system", JSONObject()
                    .put("statsOutboundUplink", true)
                    .put("statsOutboundDownlink", true)))
            .put("dns", dnsSection)
            .put("inbounds", JSONArray().put(socksInbound))
            .put("outbounds", JSONArray()
                .put(proxyOutbound)
                .put(fragmentOutbound())
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
            .put("routing", routing)
    }

    /**
     * A freedom outbound that splits the TLS ClientHello into pieces of 10 to 20 bytes, with 5 to
     * 10 ms between them. It is used only through dialerProxy.
     */
    private fun fragmentOutbound() = JSONObject()
        .put("tag", TAG_FRAGMENT)
        .put("protocol", "freedom")
        .put("settings", JSONObject()
            .put("domainStrategy", "")
            .put("fragment", JSONObject()
                .put("packets", "tlshello")
                .put("length", "10-20")
                .put("interval", "5-10")))

    /**
     * Нормализует транспорт xhttp/splithttp: параметры кладутся в xhttpSettings,
     * path/host/mode/extra берутся из share-ссылки.
     */
    private fun applyXhttpSettings(stream: JSONObject, shareUri: String) {
        // Other transports are left as they are. A splithttp stream is renamed xhttp and its old
        // settings object removed.
        val network = stream.optString("network")
        if (network != "xhttp" && network != "splithttp") return
        stream.put("network", "xhttp")
        stream.remove("splithttpSettings")
        // Any existing xhttpSettings are kept; only non-blank values from the link override path,
        // host and mode.
        val xs = stream.optJSONObject("xhttpSettings") ?: JSONObject()
        extractUriParam(shareUri, "path")?.takeIf { it.isNotBlank() }?.let { xs.put("path", it) }
        extractUriParam(shareUri, "host")?.takeIf { it.isNotBlank() }?.let { xs.put("host", it) }
        extractUriParam(shareUri, "mode")?.takeIf { it.isNotBlank() }?.let { xs.put("mode", it) }
        val extra = extractUriParam(shareUri, "extra")?.takeIf { it.isNotBlank() }
        if (extra != null) {
            // extra must parse as a JSON object; if it does not, it is logged and left out.
            runCatching {
                xs.put("extra", JSONObject(extra))
            }.onFailure { Log.w(TAG, "" + it.message) }
        }
        stream.put("xhttpSettings", xs)
        Log.i(TAG, "" + xs.optString("path") + " mode=${xs.optString("mode", "auto")} extra=${xs.has("extra")}")
    }

    /** Ограничивает MSS TCP-сокета [fd] значением [requested] в пределах 536..1460. */
    internal fun clampMss(fd: Int, requested: Int) {
        // The MSS is clamped into range, for example 1300 stays 1300, 400 becomes 536 and 9000
        // becomes 1460. The raw descriptor is wrapped by setting FileDescriptor's private field
        // through reflection, and any failure is ignored.
        val mss = requested.coerceIn(536, 1460)
        runCatching {
            val f = FileDescriptor()
            FileDescriptor::class.java.getDeclaredField("descriptor")
                .apply { isAccessible = true }
                .setInt(f, fd)
            // 2 = TCP_MAXSEG
            Os.setsockoptInt(f, OsConstants.IPPROTO_TCP, 2, mss)
        }
    }

    /** Уровень журнала из настроек → loglevel xray. */
    internal fun xrayLogLevel(level: String): String =
        when (level.uppercase(Locale.ROOT)) {
            "INFO" -> "info"
            "NONE" -> "none"
            "DEBUG" -> "debug"
            "ERROR" -> "error"
            else -> "warning"
        }

    /** Адрес DNS-сервера в форме, понятной xray, по режиму DNS; готовые URI не меняются. */
    internal fun dnsServerUri(address: String, mode: String): String {
        var a = address.trim()
        if (a.startsWith("https://") || a.startsWith("quic://") || a.startsWith("tcp://")) {
            return a
        }
        when (mode.uppercase(Locale.ROOT)) {
            "DOH" -> a = "https://$a/dns-query"
            "DOQ" -> a = "quic://$a"
            "DOT" -> {
                Log.i(TAG, "xray-core не умеет DNS-over-TLS — используем DoH для $a")
                a = "https://$a/dns-query"
            }
        }
        return a
    }

    /** Подставляет отпечаток TLS [fingerprint] в share-ссылку; "chrome" и пустой не меняют её. */
    internal fun applyFingerprint(shareUri: String, fingerprint: String): String {
        // Works in lower case. A link without "fp=" is returned unchanged rather than given one.
        // Otherwise every fp value, up to '&' or '#', is replaced, so "...&fp=chrome&sni=x" with
        // "firefox" gives "...&fp=firefox&sni=x".
        val fp = fingerprint.trim().lowercase(Locale.ROOT)
        if (fp.isBlank() || fp == "chrome") return shareUri
        if (!shareUri.contains("fp=")) return shareUri
        return Regex("fp=[^&#]*").replace(shareUri, "fp=" + fp)
    }

    /**
     * Binding to port 0 lets the OS choose a free port. The socket is closed on return, so the
     * core binds the port itself later.
     */
    private fun acquireFreeLocalPort(): Int =
        ServerSocket(0, 1, InetAddress.getByName("")).use { it.localPort }

    // ────────────────────── инициализация ядра ──────────────────────

    private fun initOnce(ctx: Context) {
        // Double-checked locking on the companion's volatile flag. The flag is set only after
        // initXray returns, so if a step throws, the next launch tries again.
        if (initialized) return
        synchronized(XrayRunner::class) {
            if (initialized) return
            try {
                // A setenv failure is only logged and initialization continues.
                Os.setenv("GODEBUG", "", true)
                Log.i(TAG, "")
            } catch (t: Throwable) {
                Log.w(TAG, "не удалось выставить GODEBUG", t)
            }
            // A failure here is only logged; initLogger and initXray below are not guarded and
            // propagate to launch.
            runCatching { Seq.setContext(ctx) }
                .onFailure { Log.w(TAG, "Seq.setContext failed", it) }

            LibXray.initLogger(LibXrayLogger())

            // гео-файлы раскладываем из APK в каталог ядра до initXray
            val src = assetsDir(ctx)
            // Must come before initXray, which is given the same directory.
            extractGeoAssets(ctx, src)

            LibXray.initXray(src)
            initialized = true
        }
    }

    /**
     * Распаковывает гео-файлы из assets в каталог ядра.
     * Копирует только если файла нет или он пустой. Если в assets гео-файлов
     * нет вовсе — логируем и продолжаем: правила по geoip/geosite не сработают.
     */
    private fun extractGeoAssets(ctx: Context, src: String) {
        // Files already present and non-empty are skipped; a copy that fails for one file is
        // logged and the others continue.
        val dstDir = File(src, "").apply { mkdirs() }
        val am = ctx.assets
        // A missing or unreadable "geo" asset folder is treated like an empty one.
        val names = runCatching { am.list("geo") }.getOrNull()?.toList().orEmpty()
        if (names.isEmpty()) {
            Log.w(TAG, "no geo assets bundled — routing rules with geoip/geosite will not work")
            return
        }
        for (name in names) {
            val out = File(dstDir, name)
            if (out.exists() && out.length() > 0L) continue
            runCatching {
                am.open("geo/" + name).use { input ->
                    out.outputStream().use { output -> input.copyTo(output) }
                }
            }.onFailure { Log.w(TAG, "extract geo/$name failed", it) }
        }
    }

    /** Рабочий каталог ядра. */
    private fun assetsDir(ctx: Context): String =
        ctx.getDir("xray", Context.MODE_PRIVATE).absolutePath

    companion object {
        private const val TAG = "XrayRunner"
        private const val LIBXRAY_TAG = "libXray"
        /**
         * How long pinServerAddress waits for the system DNS lookup before using the stored
         * address.
         */
        private const val RESOLVE_TIMEOUT_MS = 3_000L
        /**
         * Name of the preferences file that maps server host names to the last IPv4 address they
         * resolved to.
         */
        private const val RESOLVED_PREFS = "xray_resolved_hosts"
        private val IPV4 = "".toRegex()
        private val HTTP_TRANSPORTS = setOf("", "", "", "", "", "", "", "", "")
        private const val TAG_FRAGMENT = "frag"

        /** Есть ли LibXray в сборке. */
        val LIBRARY_PRESENT: Boolean by lazy {
            // The class is looked up without being initialized, so the check does not run
            // LibXray's static setup; the result is computed once.
            runCatching {
                Class.forName("org.amnezia.vpn.protocol.xray.libXray.LibXray",
                    false, XrayRunner::class.java.classLoader)
            }.isSuccess
        }

        /**
         * Kept in the companion, so it is shared by the whole process and nothing sets it back to
         * false.
         */
        @Volatile private var initialized = false
    }
}
