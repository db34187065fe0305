/*
 * Checks whether a TCP connection to host and port opens within 3000 ms.
 */
package com.torvaren.client.vpn

import java.net.InetSocketAddress
import java.net.Socket

private fun tcpReachable(host: String, port: Int): Boolean = runCatching {
    Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
    // Any failure, including a timeout or unresolved host, yields false.
    true
}.getOrDefault(false)
