/*
 * Enumerates the DNS modes a setting can select: SYSTEM, DOH or DOQ.
 */
package com.torvaren.client.core.domain.settings

enum class DnsMode {
    SYSTEM,
    DOH,
    DOQ,
}
