/*
 * Checks that SettingsRepository starts at the VpnSettings defaults, clamps numeric setters into
 * their ranges and persists every field, reading back through a fresh repository on the same
 * context.
 */
package com.torvaren.client.core.storage

import android.app.Application
import com.torvaren.client.core.domain.settings.DnsMode
import com.torvaren.client.core.domain.settings.VpnProtocol
import com.torvaren.client.core.domain.settings.VpnSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    @Test
    fun settersClampAndValuesRoundTrip() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        val repo = SettingsRepository(ctx)
        assertEquals(VpnSettings(), repo.settings.first())
        // Upper bounds: an MTU of 9000 becomes 1500, a 1 s healthcheck rises to 5 and a 10000 ms
        // threshold falls to 5000, as the next asserts show.
        repo.setMtu(9000)
        repo.setHealthcheckInterval(1)
        repo.setLatencyThreshold(10_000)
        repo.setProtocol(VpnProtocol.WIREGUARD)
        repo.setDnsMode(DnsMode.DOQ)
        repo.setDnsPrimary("9.9.9.9")
        repo.setKillSwitch(false)
        val s = SettingsRepository(ctx).settings.first()
        assertEquals(listOf(1500, 5, 5000), listOf(s.mtu, s.healthcheckIntervalSec, s.latencyThresholdMs))
        // The whole object is compared, so fields that were never set must still hold their
        // defaults.
        assertEquals(VpnSettings(defaultProtocol = VpnProtocol.WIREGUARD, dnsMode = DnsMode.DOQ, dnsPrimary = "9.9.9.9",
            killSwitch = false, mtu = 1500, healthcheckIntervalSec = 5, latencyThresholdMs = 5000), s)
        // Lower bounds, read back through the same instance: an MTU of 576 rises to 1280, and a 0
        // ms threshold rises to 50.
        repo.setMtu(576)
        repo.setLatencyThreshold(0)
        assertEquals(1280, repo.settings.first().mtu)
        assertEquals(50, repo.settings.first().latencyThresholdMs)
    }
}
