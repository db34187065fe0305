/*
 * Declares the four selectable VPN protocols: VLESS, TROJAN, HYSTERIA2 and WIREGUARD.
 */
package com.torvaren.client.core.domain.settings

enum class VpnProtocol {
    VLESS,
    TROJAN,
    HYSTERIA2,
    WIREGUARD,
}
