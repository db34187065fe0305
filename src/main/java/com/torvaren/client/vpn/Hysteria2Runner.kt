/*
 * Starts, probes and stops a Hysteria 2 core exposed through the libXray gomobile bridge, and
 * publishes progress as a Hy2State flow. Both start paths initialise the Go bridge, call hy2Start
 * reflectively, then read hy2State and hy2SocksAddr to choose between Failed and Running. start
 * also connects the SOCKS5 proxy to the TUN through tun2socks. The volatile flags record which
 * stages came up, so stop tears down only those: bridge first, then core, then the TUN descriptor.
 * probeThroughProxy needs the SOCKS5 address saved by a successful start.
 */
package com.torvaren.client.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import go.Seq
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.amnezia.vpn.protocol.xray.libXray.DialerController
import org.amnezia.vpn.protocol.xray.libXray.LibXray
import org.amnezia.vpn.protocol.xray.libXray.Logger
import org.amnezia.vpn.protocol.xray.libXray.Tun2SocksConfig

/**
 * Запуск Hysteria 2 через gomobile-мост libXray.
 *
 * Ядро поднимается рефлексивным вызовом `hy2Start`, его локальный SOCKS5
 * при необходимости подключается к TUN через `LibXray.startTun2Socks`.
 */
@Singleton
class Hysteria2Runner @Inject constructor() {

    /**
     * Goes from Idle to Starting, then to Running or Failed on each start call, and back to Idle
     * in stop.
     */
    private val _state = MutableStateFlow<Hy2State>(Hy2State.Idle)
    val state: StateFlow<Hy2State> = _state

    /**
     * Each flag is set only after its stage succeeds, and stop checks them so a partial start is
     * unwound without tearing down stages that never ran.
     */
    @Volatile private var coreStarted = false
    @Volatile private var tunPfd: ParcelFileDescriptor? = null
    @Volatile private var bridgeStarted = false

    /** Адрес локального SOCKS5 ядра. Заполняется при старте ядра. */
    @Volatile private var socksAddress: String = ""

    /**
     * Numeric fd of the TUN handed to the core in [start]; released via
     * [TunFdBarrier] in [stop].
     */
    @Volatile private var tunFdNumber: Int = -1

    /**
     * The probe only checks that the reply begins with "HTTP/", not that the status is 204.
     */
    private val PROBE_HOST = "connectivitycheck.gstatic.com"
    private val PROBE_PATH = "/generate_204"

    /** Есть ли библиотека с `hy2Start` на classpath. */
    val running: Boolean get() = LIBRARY_PRESENT

    /**
     * TUN-attach start: hands the VpnService-built TUN to `hy2Start`, then
     * reads `hy2State()`; `failed:<reason>` means the core did not come up.
     * On success the core's SOCKS5 is bridged to the TUN via tun2socks.
     */
    fun start(
        service: VpnService,
        tun: ParcelFileDescriptor,
        hy2Uri: String,
        mtu: Int
    ) {
        // Without the library every reflective call below would throw, so this fails early with a
        // readable state.
        if (!LIBRARY_PRESENT) {
            _state.value = Hy2State.Failed("libhy2 AAR not on classpath")
            return
        }

        _state.value = Hy2State.Starting
        // runCatching is inline, so the plain returns below leave start itself, and any thrown
        // error ends up in onFailure.
        runCatching {
            // Runs before hy2Start so the logger and the socket-protecting dialer are in place
            // when the core opens connections.
            initGoBridge(service)
            // detachFd() takes the fd away from the PFD; the number is kept
            // so stop() can release it.
            val tunFd = tun.detachFd()
            tunPfd = tun
            tunFdNumber = tunFd

            val cls = Class.forName(LIBXRAY_CLASS)
            // The Go function takes fd, URI and MTU, with the numbers as int64, hence the
            // long/String/long signature.
            cls.getMethod(
                "hy2Start",
                java.lang.Long.TYPE,
                String::class.java,
                java.lang.Long.TYPE
            ).invoke(null, tunFd.toLong(), hy2Uri, mtu.toLong())
            // Set as soon as the call returns, so stop still calls hy2Stop if the later checks
            // fail.
            coreStarted = true

            // A missing method or a non-string result becomes an empty string, which does not
            // count as failed.
            val goState = runCatching {
                cls.getMethod("hy2State").invoke(null) as? String
            }.getOrNull().orEmpty()

            // Example: "failed:bad auth" becomes Failed("bad auth"). A bare "failed:" leaves a
            // blank remainder, so the whole string is kept.
            if (goState.startsWith("failed")) {
                Log.w(TAG, "hy2 core state: $goState")
                _state.value = Hy2State.Failed(
                    goState.removePrefix("failed:").ifBlank { goState }
                )
                return
            }

            val socksAddr = runCatching {
                cls.getMethod("hy2SocksAddr").invoke(null) as? String
            }.getOrNull().orEmpty()
            // Without an address tun2socks has nothing to forward to, so this counts as a failed
            // start.
            if (socksAddr.isBlank()) {
                _state.value = Hy2State.Failed("hy2 SOCKS5 address unavailable")
                return
            }
            // Saved for probeThroughProxy.
            socksAddress = socksAddr

            // tun2socks gets the same detached fd number as its device, so the core and the bridge
            // share one TUN.
            val cfg = Tun2SocksConfig().apply {
                setMTU(mtu.toLong())
                proxy = "socks5://$socksAddr"
                device = "fd://$tunFd"
                logLevel = "warning"
            }
            val err = LibXray.startTun2Socks(cfg, tunFd.toLong())
            // error() throws IllegalStateException, which sends the tun2socks message to
            // onFailure.
            if (!err.isNullOrBlank()) error(err)
            bridgeStarted = true

            Log.i(TAG, "hysteria2 core started (state=$goState$socksAddr$tunFd")
            _state.value = Hy2State.Running
        }.onFailure { t ->
            val msg = t.cause?.message ?: t.message ?: "hy2 start failed"
            Log.w(TAG, "Hy2 start failed: $msg")
            _state.value = Hy2State.Failed(msg)
        }
    }

    /**
     * Пуск ядра без передачи ему TUN. Возвращает адрес SOCKS5
     * (например, `127.0.0.1:NNNN`) или null при неудачном старте.
     */
    fun startCore(service: VpnService, hy2Uri: String): String? {
        if (!LIBRARY_PRESENT) {
            _state.value = Hy2State.Failed("libhy2 AAR not on classpath")
            return null
        }

        _state.value = Hy2State.Starting
        // Returns the address on success and null on every failure path, including exceptions
        // caught by getOrElse.
        return runCatching {
            initGoBridge(service)

            val cls = Class.forName(LIBXRAY_CLASS)
            // Passes fd -1 and MTU 0 in place of a TUN. tunPfd and tunFdNumber are left unchanged,
            // so stop releases no descriptor after this path.
            cls.getMethod(
                "hy2Start",
                java.lang.Long.TYPE,
                String::class.java,
                java.lang.Long.TYPE
            ).invoke(null, -1L, hy2Uri, 0L)
            coreStarted = true

            val goState = runCatching {
                cls.getMethod("hy2State").invoke(null) as? String
            }.getOrNull().orEmpty()
            if (goState.startsWith("failed")) {
                Log.w(TAG, "hy2 core state: $goState")
                _state.value = Hy2State.Failed(
                    goState.removePrefix("failed:").ifBlank { goState }
                )
                return@runCatching null
            }

            val socksAddr = runCatching {
                cls.getMethod("hy2SocksAddr").invoke(null) as? String
            }.getOrNull().orEmpty()
            if (socksAddr.isBlank()) {
                _state.value = Hy2State.Failed("hy2 SOCKS5 address unavailable")
                return@runCatching null
            }
            socksAddress = socksAddr
            Log.i(TAG, "hysteria2 core started (state=$goState), SOCKS5 $socksAddr")
            _state.value = Hy2State.Running
            socksAddr
        }.getOrElse { t ->
            val msg = t.cause?.message ?: t.message ?: "hy2 start failed"
            Log.w(TAG, "Hy2 start failed: $msg")
            _state.value = Hy2State.Failed(msg)
            null
        }
    }

    /**
     * Each step is wrapped on its own and only logged, so a failure here never stops the start.
     * The core may then run without logging or socket protection.
     */
    private fun initGoBridge(service: VpnService) {
        runCatching {
            Seq.setContext(service.applicationContext)
        }.onFailure { Log.w(TAG, "Seq.setContext", it) }
        runCatching {
            LibXray.initLogger(object : Logger {
                override fun error(s: String) {
                    Log.e(GO_TAG, s)
                }
                override fun warning(s: String) {
                    Log.w(GO_TAG, s)
                }
                override fun write(msg: ByteArray): Long {
                    Log.w(GO_TAG, String(msg))
                    return msg.size.toLong()
                }
            })
            // VpnService.protect keeps the core's own sockets outside the VPN, so its traffic to
            // the server does not loop back through the TUN.
            LibXray.registerDialerController(object : DialerController {
                override fun protectFd(fd: Long): Boolean = service.protect(fd.toInt())
            })
        }.onFailure { Log.w(TAG, "go bridge init", it) }
    }

    /**
     * Проба HTTP-запросом через локальный SOCKS5 ядра.
     *
     * Возвращает true при получении HTTP-ответа, false — при любом сбое.
     */
    fun probeThroughProxy(timeoutMs: Int = 8_000): Boolean {
        // Empty until start or startCore succeeds, in which case the probe returns false at once.
        val addr = socksAddress
        if (addr.isBlank()) return false
        val (host, port) = addr.substringBeforeLast(':', "") to
            (addr.substringAfterLast(':', "").toIntOrNull() ?: return false)
        if (host.isBlank() || port <= 0) return false
        return runCatching {
            Socket().use { sock ->
                sock.soTimeout = timeoutMs
                sock.connect(InetSocketAddress(host, port), timeoutMs)
                val out = sock.getOutputStream()
                val inp = sock.getInputStream()
                // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
                out.write(byteArrayOf(5, 1, 0)); out.flush()
                val gr = ByteArray(2)
                // The second reply byte is the method the proxy chose. Anything other than 0 means
                // it wants authentication, so the probe gives up.
                if (inp.read(gr) != 2 || gr[1].toInt() != 0) return@use false
                // CONNECT к PROBE_HOST:80.
                val hostBytes = PROBE_HOST.toByteArray()
                val req = ByteArrayOutputStream().apply {
                    // CONNECT request with address type 3 (domain name), then the length-prefixed
                    // host and a two-byte big-endian port.
                    write(byteArrayOf(5, 1, 0, 3))
                    write(hostBytes.size)
                    write(hostBytes)
                    write(0x00); write(0x50)
                }
                out.write(req.toByteArray()); out.flush()
                val rep = ByteArray(10)
                // Byte 1 of the reply is the SOCKS5 status, and 0 means the CONNECT succeeded.
                if (inp.read(rep) < 2 || rep[1].toInt() != 0) {
                    Log.w(TAG, "проба: SOCKS отказал, код=${rep.getOrNull(1)}")
                    return@use false
                }
                // Пробуем HTTP-запрос.
                val httpReq = ("GET $PROBE_PATH HTTP/1.1\r\n" +
                    "Host: $PROBE_HOST\r\n" +
                    "Connection: close\r\n\r\n").toByteArray()
                out.write(httpReq); out.flush()
                // Only the first read, up to 64 bytes, is checked; that is enough for the status
                // line.
                val head = ByteArray(64)
                val n = inp.read(head)
                val line = if (n > 0) String(head, 0, n) else ""
                val ok = line.startsWith("HTTP/")
                Log.i(
                    TAG, "проба через прокси: " +
                        if (ok) line.lineSequence().first() else "ответа нет"
                )
                ok
            }
        }.getOrElse {
            Log.w(TAG, "проба через прокси не прошла: ${it.message}")
            false
        }
    }

    /**
     * Can be called repeatedly: each stage is torn down only when its flag is set, and the flag is
     * cleared afterwards.
     */
    fun stop() {
        if (!LIBRARY_PRESENT) return
        // The bridge is stopped first, while the SOCKS5 listener it forwards to still exists.
        if (bridgeStarted) {
            runCatching {
                val err = LibXray.stopTun2Socks()
                if (!err.isNullOrBlank()) Log.w(TAG, err)
            }.onFailure { Log.w(TAG, "", it) }
            bridgeStarted = false
        }
        if (coreStarted) {
            runCatching {
                val cls = Class.forName(LIBXRAY_CLASS)
                cls.getMethod("hy2Stop").invoke(null)
            }.onFailure { Log.w(TAG, "hy2Stop", it) }
            coreStarted = false
        }
        runCatching { tunPfd?.close() }
        tunPfd = null
        // Passes the fd number detached in start to TunFdBarrier. Resetting it to -1 keeps a later
        // stop from releasing it again.
        if (tunFdNumber > 0) {
            TunFdBarrier.release(tunFdNumber)
            tunFdNumber = -1
        }
        // Reached even when nothing had started, so a Failed state is also cleared.
        _state.value = Hy2State.Idle
    }

    companion object {
        private const val TAG = "Hysteria2Runner"
        private const val GO_TAG = "libXray"
        private const val LIBXRAY_CLASS =
            "org.amnezia.vpn.protocol.xray.libXray.LibXray"

        // Библиотеки может не оказаться на classpath; проверяем это один раз.
        val LIBRARY_PRESENT: Boolean by lazy {
            // Class.forName with initialize=false checks that LibXray and hy2Start(long, String,
            // long) exist without running static initialisers. lazy caches the answer.
            runCatching {
                val c = Class.forName(
                    LIBXRAY_CLASS, false,
                    Hysteria2Runner::class.java.classLoader
                )
                c.getMethod(
                    "hy2Start",
                    java.lang.Long.TYPE,
                    String::class.java,
                    java.lang.Long.TYPE
                )
                true
            }.getOrDefault(false)
        }
    }
}
