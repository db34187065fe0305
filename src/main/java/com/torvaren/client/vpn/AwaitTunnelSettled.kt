package com.torvaren.client.vpn

import kotlinx.coroutines.delay

/**
 * Ожидание фактической остановки туннеля: процесс ядра завершён
 * и WireGuard-раннер опущен. Проверка повторяется каждые 50 мс.
 */
internal suspend fun VpnController.awaitTunnelSettled(): Boolean {
    // No timeout: this loops until both conditions hold, so the result is always true.
    while (true) {
        // Both the core process and the WireGuard runner must be down.
        if (!CoreIpc.isCoreProcessAlive(context) && wireGuardRunner.isDown()) return true
        delay(50L)
    }
}
