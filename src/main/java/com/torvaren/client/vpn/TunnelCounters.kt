package com.torvaren.client.vpn

import android.net.TrafficStats
import android.util.Log
import java.io.File

/**
 * Стабильное чтение трафика туннеля.
 *
 * Читалка пробует:
 *   1. `/proc/net/dev` с суммированием только `tun*` интерфейсов;
 *   2. fallback — `TrafficStats.getUidRxBytes/TxBytes` по UID.
 *
 * Если `/proc/net/dev` прочитать не удалось, дальше он не опрашивается.
 */
object TunnelCounters {
    private const val TAG = "TunnelCounters"

    /**
     * Flipped to false on the first read failure and never reset, so later calls go straight to
     * TrafficStats.
     */
    @Volatile private var procNetDevReadable = true

    data class Snapshot(val rx: Long, val tx: Long)

    /**
     * Возвращает snapshot счётчиков туннеля. Пытается `/proc/net/dev`,
     * при неудаче откатывается на `TrafficStats` по переданному UID.
     */
    fun read(uid: Int): Snapshot {
        readProcNetDev()?.let { return it }
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        // TrafficStats может вернуть UNSUPPORTED (-1), в этом случае fallback
        // на нулевой snapshot.
        if (rx == TrafficStats.UNSUPPORTED.toLong() ||
            tx == TrafficStats.UNSUPPORTED.toLong()
        ) return Snapshot(0L, 0L)
        /**
         * Any remaining negative value is clamped to zero.
         */
        return Snapshot(rx.coerceAtLeast(0L), tx.coerceAtLeast(0L))
    }

    private fun readProcNetDev(): Snapshot? {
        if (!procNetDevReadable) return null
        return runCatching {
            val lines = File("/proc/net/dev").readText()
            var rx = 0L
            var tx = 0L
            var touched = false
            for (line in lines.lineSequence()) {
                val colon = line.indexOf(':')
                // Skips header lines and lines with no name before the colon.
                if (colon <= 0) continue
                val name = line.substring(0, colon).trim()
                if (!name.startsWith("tun")) continue
                val parts = line.substring(colon + 1).trim().split(Regex("\\s+"))
                // Lines with fewer than 9 fields are ignored.
                if (parts.size >= 9) {
                    // Unparsable numbers count as zero rather than failing the read.
                    rx += parts[0].toLongOrNull() ?: 0L
                    tx += parts[8].toLongOrNull() ?: 0L
                    touched = true
                }
            }
            // With no tun interface, returns null to fall back to TrafficStats, but keeps
            // /proc/net/dev enabled.
            if (!touched) return@runCatching null
            Snapshot(rx, tx) // поле 0 = RX, поле 8 = TX
        }.onFailure {
            procNetDevReadable = false
            Log.i(TAG, "/proc/net/dev недоступен (${it.message}) — считаем через TrafficStats")
        }.getOrNull()
    }
}
