/*
 * Exposes the stored VPN settings to the settings screen and writes each change back through
 * SettingsRepository. Reads go one way: repo.settings becomes a StateFlow held in viewModelScope,
 * so collectors get defaults first and then whatever the repository emits. Writes go the other
 * way: every setter hands its value to the matching repository method inside a coroutine and
 * returns at once, so a change reaches the UI only when the repository emits it again.
 */
package com.torvaren.client.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.domain.settings.DnsMode
import com.torvaren.client.core.domain.settings.LogLevel
import com.torvaren.client.core.domain.settings.PerAppMode
import com.torvaren.client.core.domain.settings.RoutingMode
import com.torvaren.client.core.domain.settings.TlsFingerprint
import com.torvaren.client.core.domain.settings.VpnProtocol
import com.torvaren.client.core.domain.settings.VpnSettings
import com.torvaren.client.core.storage.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val repo: SettingsRepository,
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so a brief gap such as a configuration change reuses the same upstream;
     * VpnSettings() is the value seen before the first emission.
     */
    val state: StateFlow<VpnSettings> = repo.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), VpnSettings())

    /**
     * Values are forwarded unchecked, so setMtu(0) passes 0 straight to the repository.
     */
    fun setProtocol(value: VpnProtocol) = launch { repo.setProtocol(value) }
    fun setAutoConnectOnBoot(value: Boolean) = launch { repo.setAutoConnectOnBoot(value) }
    fun setKillSwitch(value: Boolean) = launch { repo.setKillSwitch(value) }
    fun setIpv6(value: Boolean) = launch { repo.setIpv6(value) }
    fun setMtu(value: Int) = launch { repo.setMtu(value) }

    fun setDnsCustomEnabled(value: Boolean) = launch { repo.setDnsCustomEnabled(value) }
    fun setDnsMode(value: DnsMode) = launch { repo.setDnsMode(value) }
    fun setDnsPrimary(value: String) = launch { repo.setDnsPrimary(value) }
    fun setDnsSecondary(value: String) = launch { repo.setDnsSecondary(value) }
    fun setBlockDnsLeak(value: Boolean) = launch { repo.setBlockDnsLeak(value) }
    fun setAdBlockEnabled(value: Boolean) = launch { repo.setAdBlockEnabled(value) }

    fun setRoutingMode(value: RoutingMode) = launch { repo.setRoutingMode(value) }
    fun setBypassLan(value: Boolean) = launch { repo.setBypassLan(value) }
    fun setBypassRu(value: Boolean) = launch { repo.setBypassRu(value) }
    fun setPerAppMode(value: PerAppMode) = launch { repo.setPerAppMode(value) }

    fun setAutoFailover(value: Boolean) = launch { repo.setAutoFailover(value) }
    fun setHealthcheckInterval(value: Int) = launch { repo.setHealthcheckInterval(value) }
    fun setLatencyThreshold(value: Int) = launch { repo.setLatencyThreshold(value) }

    fun setBlockOnDisconnect(value: Boolean) = launch { repo.setBlockOnDisconnect(value) }
    fun setClearProxyOnStop(value: Boolean) = launch { repo.setClearProxyOnStop(value) }
    fun setTlsFingerprint(value: TlsFingerprint) = launch { repo.setTlsFingerprint(value) }

    fun setLogLevel(value: LogLevel) = launch { repo.setLogLevel(value) }
    fun setPersistLogs(value: Boolean) = launch { repo.setPersistLogs(value) }

    /**
     * Being a member, this wins over the kotlinx launch extension for the setters' calls; its
     * coroutines are cancelled when the ViewModel is cleared, which can drop a write still
     * running.
     */
    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }
}
