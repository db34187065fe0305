package com.torvaren.client.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetAddress
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class VpnController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val wireGuardRunner: WireGuardRunner,
) {
    private enum class Core { NONE, WIREGUARD, LIBXRAY }

    @Volatile private var activeCore: Core = Core.NONE

    /**
     * Останавливает активное туннельное ядро и ждёт, пока предыдущий туннель погаснет.
     *
     * Если это переключение ядра (а не обычный коннект поверх активного), дополнительно ждёт
     * исчезновения VPN-сети из системы.
     */
    private suspend fun teardownActiveTunnel(nextCore: Core) {
        // Captured before teardown because activeCore is reset to NONE at the end, and the
        // switch-versus-reconnect decision below needs the old value.
        val previous = activeCore
        // WireGuard: останавливаем.
        runCatching { wireGuardRunner.stop() }
        // sing-box: останавливаем только если процесс жив и ещё не останавливается.
        val coreAlive = CoreIpc.coreProcessPid(context)?.let { !CoreIpc.isStopping(context, it) } == true
        // A null pid or a process already stopping both give false, so no second stop intent is
        // sent to a core that is shutting down.
        if (coreAlive) {
            runCatching {
                context.startService(
                    Intent(context, SingBoxService::class.java).apply {
                        action = "com.torvaren.client.vpn.ACTION_STOP"
                        putExtra("extra_stop_reason", "switch")
                    },
                )
            }
        }
        // Ждём, пока предыдущее ядро погасло; по таймауту продолжаем дальше.
        withTimeoutOrNull(TEARDOWN_TIMEOUT_MS) { teardownSettled.await() }
            ?: Log.w("VpnController", "teardown timeout — previous tunnel still holding TUN")

        // При смене ядра ждём, пока система уберёт VPN-сеть, и держим паузу подольше.
        if (previous != Core.NONE && previous != nextCore) awaitNoVpnNetwork()
        // Switching to a different core gets SETTLE_SWITCH_MS (1500 ms); a reconnect on the same
        // core, or a start from NONE, gets SETTLE_CORE_MS (250 ms).
        delay(if (previous != Core.NONE && previous != nextCore) SETTLE_SWITCH_MS else SETTLE_CORE_MS)
        // Reset only after the waits, so activeCore still names the old core while teardown is in
        // progress.
        activeCore = Core.NONE
        flushDnsCache()
    }

    private suspend fun awaitNoVpnNetwork() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Polls every 50 ms for at most 5 s; on timeout it only logs and teardown continues.
        withTimeoutOrNull(SETTLE_TUN_RELEASE_MAX_MS) {
            // ждём исчезновения TRANSPORT_VPN
            while (vpnNetworkPresent(cm)) delay(50L)
            true
        } ?: Log.w("VpnController", "предыдущий туннель не исчез за таймаут")
    }

    /** Есть ли в системе активная VPN-сеть прямо сейчас. */
    private fun vpnNetworkPresent(cm: ConnectivityManager?): Boolean {
        // With no ConnectivityManager the VPN network counts as absent, so the wait above ends at
        // once instead of running to its timeout.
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
            // Reflection into a private JDK field; any failure is swallowed by runCatching, so a
            // missing field just leaves the cache as it was.
            val cacheField = InetAddress::class.java.getDeclaredField("addressCache").apply { isAccessible = true }
            cacheField.get(null)?.let { cache -> cache.javaClass.getDeclaredMethod("clear").invoke(cache) }
        }
    }

    companion object {
        // Пауза после teardown: обычный коннект и переключение ядер.
        private const val SETTLE_CORE_MS = 250L
        private const val SETTLE_SWITCH_MS = 1_500L
        private const val SETTLE_TUN_RELEASE_MAX_MS = 5_000L
        // Потолок ожидания, пока предыдущее ядро погаснет.
        private const val TEARDOWN_TIMEOUT_MS = 6_000L
    }
}
