package com.torvaren.client.vpn

import android.util.Log
import java.io.File

/**
 * Барьер безопасного перехода TUN-файла.
 *
 * Дожидается, пока fd освобождён ядром: проверяет `/proc/self/fd/<n>` —
 * когда запись исчезает, ядро отпустило файл.
 */
object TunFdBarrier {
    private const val TAG = "TunFdBarrier"
    private const val POLL_MS = 20L
    private const val RELEASE_WAIT_MS = 1_200L

    fun awaitClosed(fd: Int, timeoutMs: Long = 3_000L): Boolean {
        // Zero and negative values are not treated as open descriptors.
        if (fd <= 0) return true
        val deadline = System.currentTimeMillis() + timeoutMs
        val fdEntry = File("/proc/self/fd/$fd")
        // Polls every 20 ms, so the default 3000 ms allows about 150 checks.
        while (System.currentTimeMillis() < deadline) {
            if (!fdEntry.exists()) return true
            try { Thread.sleep(POLL_MS) } catch (e: InterruptedException) {
                // Restores the interrupt flag so callers still see it, and reports not-closed.
                Thread.currentThread().interrupt(); return false
            }
        }
        Log.w(TAG, "fd=$fd всё ещё открыт спустя ${timeoutMs} мс — ядро не отпустило TUN")
        return false
    }

    /**
     * Дождаться освобождения fd ядром, но не дольше [RELEASE_WAIT_MS] мс.
     */
    fun release(fd: Int) {
        if (fd <= 0) return
        // The result is ignored. A timeout only logs a warning.
        awaitClosed(fd, RELEASE_WAIT_MS)
    }
}
