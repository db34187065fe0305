package com.torvaren.client.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.PortUnreachableException
import java.net.Socket
import java.net.SocketTimeoutException

/** Reachability of a location's server: TCP connect for TCP protocols, a UDP send for HYSTERIA2/WIREGUARD. */
object Reachability {

    sealed interface Result {
        /** [ms] is null when the server is alive but gave no answer to time. */
        data class Ok(val ms: Int?) : Result
        data object Unreachable : Result
        data object NoInternet : Result
    }

    /** Blocking; call off the main thread. */
    fun probe(host: String, port: Int, protocol: String?, sni: String?): Result {
        val start = System.nanoTime()
        val udp = protocol?.uppercase() in UDP_PROTOCOLS
        val alive = runCatching { if (udp) udpAlive(host, port) else tcpAlive(host, port) }.getOrDefault(false)
        val ms = ((System.nanoTime() - start) / 1_000_000).toInt()
        return when (alive) {
            true -> Result.Ok(ms)
            null -> Result.Ok(null)
            false -> Result.Unreachable
        }
    }

    fun hasNetwork(context: Context): Boolean = capabilities(context)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun hasInternet(context: Context): Boolean = capabilities(context)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

    private fun capabilities(context: Context): NetworkCapabilities? = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        cm.getNetworkCapabilities(cm.activeNetwork ?: return null)
    }.getOrNull()

    private fun tcpAlive(host: String, port: Int): Boolean {
        Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
        return true
    }

    /**
     * A UDP server gives no answer to a stray datagram: only an ICMP port-unreachable means down.
     * Null when nothing came back, so there is no time to show.
     */
    private fun udpAlive(host: String, port: Int): Boolean? = DatagramSocket().use { s ->
        s.soTimeout = TIMEOUT_MS
        s.connect(InetSocketAddress(host, port))
        s.send(DatagramPacket(ByteArray(1), 1))
        try {
            s.receive(DatagramPacket(ByteArray(1), 1))
            true
        } catch (_: SocketTimeoutException) {
            null
        } catch (_: PortUnreachableException) {
            false
        }
    }

    private const val TIMEOUT_MS = 2_000
    private val UDP_PROTOCOLS = setOf("HYSTERIA2", "HY2", "WIREGUARD")
}
