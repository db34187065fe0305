/*
 * Holds the user's VPN settings as one immutable value whose defaults apply when a field is
 * omitted, and rejects three out-of-range numbers when it is built.
 */
package com.torvaren.client.core.domain.settings

/**
 * User-tunable runtime knobs.
 */
data class VpnSettings(
    val defaultProtocol: VpnProtocol = VpnProtocol.VLESS,
    val autoConnectOnBoot: Boolean = false,
    val killSwitch: Boolean = true,
    val ipv6Enabled: Boolean = false,
    val mtu: Int = 1360,

    val dnsCustomEnabled: Boolean = false,
    val dnsMode: DnsMode = DnsMode.DOH,
    val dnsPrimary: String = "1.1.1.1",
    val dnsSecondary: String = "8.8.8.8",
    val blockDnsLeak: Boolean = true,
    val adBlockEnabled: Boolean = true,

    val routingMode: RoutingMode = RoutingMode.RULES,
    val bypassLan: Boolean = true,
    val bypassRu: Boolean = true,
    val perAppMode: PerAppMode = PerAppMode.EXCLUDE,

    val autoFailover: Boolean = true,
    val healthcheckIntervalSec: Int = 30,
    val latencyThresholdMs: Int = 350,
    val blockOnDisconnect: Boolean = true,
    val clearProxyOnStop: Boolean = true,

    val tlsFingerprint: TlsFingerprint = TlsFingerprint.CHROME,
    val logLevel: LogLevel = LogLevel.WARN,
    val persistLogs: Boolean = false,
) {
    /**
     * These checks run on every construction, including copy(), so no instance can hold an
     * out-of-range MTU, interval or threshold; a bad value throws IllegalArgumentException with
     * the message below.
     */
    init {
        // Both ends of each range are allowed, so mtu = 1500 passes while 1501 throws.
        require(mtu in 1280..1500) { "MTU must be between 1280 and 1500, got $mtu" }
        require(healthcheckIntervalSec in 5..600) { "healthcheck interval must be 5..600s, got $healthcheckIntervalSec" }
        require(latencyThresholdMs in 50..5000) { "latency threshold must be 50..5000ms, got $latencyThresholdMs" }
    }
}
