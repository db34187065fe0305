/*
 * Declares the four TLS fingerprint choices: CHROME, FIREFOX, SAFARI and RANDOM.
 */
package com.torvaren.client.core.domain.settings

enum class TlsFingerprint {
    CHROME,
    FIREFOX,
    SAFARI,
    RANDOM,
}
