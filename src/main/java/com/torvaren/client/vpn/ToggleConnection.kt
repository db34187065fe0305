package com.torvaren.client.vpn

/** Подключиться к предпочтительной локации. */
suspend fun VpnController.toggleConnection() {
    // Despite the name, this only connects and never disconnects.
    connectToPreferredLocation()
}
