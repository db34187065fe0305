/*
 * Stores the app's VPN settings in a Preferences DataStore and exposes them as a VpnSettings flow.
 * Every read goes through readFrom, which fills any missing or unparseable key from a default
 * VpnSettings. Every write goes through update, which reads the current settings inside the
 * DataStore edit transaction, applies the caller's transform and writes all fields back through
 * writeTo. The single-field setters are thin wrappers over update, and the numeric ones first
 * clamp their input into a fixed range. Enums are persisted by constant name and converted back
 * with valueOf.
 */
package com.torvaren.client.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.torvaren.client.core.domain.settings.DnsMode
import com.torvaren.client.core.domain.settings.LogLevel
import com.torvaren.client.core.domain.settings.PerAppMode
import com.torvaren.client.core.domain.settings.RoutingMode
import com.torvaren.client.core.domain.settings.TlsFingerprint
import com.torvaren.client.core.domain.settings.VpnProtocol
import com.torvaren.client.core.domain.settings.VpnSettings
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate sits at top level so the process holds one DataStore for this file, since DataStore
 * does not allow two active instances on the same file.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "vpn_settings")

/**
 * Хранилище пользовательских настроек приложения.
 */
@Singleton
class SettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    private val store: DataStore<Preferences> = context.settingsDataStore

    // Emits a freshly mapped VpnSettings each time the stored preferences change, with defaults
    // for keys that were never written.
    val settings: Flow<VpnSettings> = store.data.map { prefs -> prefs.readFrom() }

    // The transform runs on the preferences seen inside edit, so concurrent updates are applied
    // one after another and none loses another's change. After the first update every key is
    // present on disk, because writeTo sets all of them whichever field changed.
    suspend fun update(transform: (VpnSettings) -> VpnSettings) {
        store.edit { mutable -> mutable.writeTo(transform(mutable.readFrom())) }
    }

    // --- Точечные сеттеры с преобразованием к допустимым значениям ---

    suspend fun setProtocol(value: VpnProtocol) = update { it.copy(defaultProtocol = value) }
    suspend fun setAutoConnectOnBoot(value: Boolean) = update { it.copy(autoConnectOnBoot = value) }
    suspend fun setKillSwitch(value: Boolean) = update { it.copy(killSwitch = value) }
    suspend fun setIpv6(value: Boolean) = update { it.copy(ipv6Enabled = value) }
    // Values outside 1280..1500 are pulled to the nearest bound: 9000 is stored as 1500 and 576 as
    // 1280. update itself does not clamp, so a transform passed to it directly can store any
    // value.
    suspend fun setMtu(value: Int) = update { it.copy(mtu = value.coerceIn(1280, 1500)) }

    suspend fun setDnsCustomEnabled(value: Boolean) = update { it.copy(dnsCustomEnabled = value) }
    suspend fun setDnsMode(value: DnsMode) = update { it.copy(dnsMode = value) }
    suspend fun setDnsPrimary(value: String) = update { it.copy(dnsPrimary = value) }
    suspend fun setDnsSecondary(value: String) = update { it.copy(dnsSecondary = value) }
    suspend fun setBlockDnsLeak(value: Boolean) = update { it.copy(blockDnsLeak = value) }
    suspend fun setAdBlockEnabled(value: Boolean) = update { it.copy(adBlockEnabled = value) }

    suspend fun setRoutingMode(value: RoutingMode) = update { it.copy(routingMode = value) }
    suspend fun setBypassLan(value: Boolean) = update { it.copy(bypassLan = value) }
    suspend fun setBypassRu(value: Boolean) = update { it.copy(bypassRu = value) }
    suspend fun setPerAppMode(value: PerAppMode) = update { it.copy(perAppMode = value) }

    suspend fun setAutoFailover(value: Boolean) = update { it.copy(autoFailover = value) }
    // Interval in seconds, kept within 5..600: 1 becomes 5 and 3600 becomes 600.
    suspend fun setHealthcheckInterval(value: Int) =
        update { it.copy(healthcheckIntervalSec = value.coerceIn(5, 600)) }
    // Threshold in milliseconds, kept within 50..5000: 20 becomes 50.
    suspend fun setLatencyThreshold(value: Int) =
        update { it.copy(latencyThresholdMs = value.coerceIn(50, 5000)) }
    suspend fun setBlockOnDisconnect(value: Boolean) = update { it.copy(blockOnDisconnect = value) }
    suspend fun setClearProxyOnStop(value: Boolean) = update { it.copy(clearProxyOnStop = value) }

    suspend fun setTlsFingerprint(value: TlsFingerprint) = update { it.copy(tlsFingerprint = value) }
    suspend fun setLogLevel(value: LogLevel) = update { it.copy(logLevel = value) }
    suspend fun setPersistLogs(value: Boolean) = update { it.copy(persistLogs = value) }

    // --- Маппинг ---

    private fun Preferences.readFrom(): VpnSettings {
        // Defaults come from a new VpnSettings on each read, so changing the defaults there
        // changes what every unset key reads as.
        val defaults = VpnSettings()
        // For enum keys, an unknown stored name makes valueOf throw, and runCatching turns that
        // into null. That field then falls back to its default instead of failing the whole read.
        // Int and Boolean keys fall back only when they are absent.
        return VpnSettings(
            defaultProtocol = this[Keys.PROTOCOL]
                ?.let { runCatching { VpnProtocol.valueOf(it) }.getOrNull() }
                ?: defaults.defaultProtocol,
            autoConnectOnBoot = this[Keys.AUTO_BOOT] ?: defaults.autoConnectOnBoot,
            killSwitch = this[Keys.KILL_SWITCH] ?: defaults.killSwitch,
            ipv6Enabled = this[Keys.IPV6] ?: defaults.ipv6Enabled,
            mtu = this[Keys.MTU] ?: defaults.mtu,
            dnsCustomEnabled = this[Keys.DNS_CUSTOM_ENABLED] ?: defaults.dnsCustomEnabled,
            // Устаревшее значение "DOT" читается как "DOH"
            dnsMode = (this[Keys.DNS_MODE]?.let { if (it == "DOT") "DOH" else it })
                ?.let { runCatching { DnsMode.valueOf(it) }.getOrNull() }
                ?: defaults.dnsMode,
            dnsPrimary = this[Keys.DNS_PRIMARY] ?: defaults.dnsPrimary,
            dnsSecondary = this[Keys.DNS_SECONDARY] ?: defaults.dnsSecondary,
            blockDnsLeak = this[Keys.BLOCK_DNS_LEAK] ?: defaults.blockDnsLeak,
            adBlockEnabled = this[Keys.AD_BLOCK_ENABLED] ?: defaults.adBlockEnabled,
            routingMode = this[Keys.ROUTING_MODE]
                ?.let { runCatching { RoutingMode.valueOf(it) }.getOrNull() }
                ?: defaults.routingMode,
            bypassLan = this[Keys.BYPASS_LAN] ?: defaults.bypassLan,
            bypassRu = this[Keys.BYPASS_RU] ?: defaults.bypassRu,
            perAppMode = this[Keys.PER_APP_MODE]
                ?.let { runCatching { PerAppMode.valueOf(it) }.getOrNull() }
                ?: defaults.perAppMode,
            autoFailover = this[Keys.AUTO_FAILOVER] ?: defaults.autoFailover,
            healthcheckIntervalSec = this[Keys.HEALTHCHECK_INTERVAL] ?: defaults.healthcheckIntervalSec,
            latencyThresholdMs = this[Keys.LATENCY_THRESHOLD] ?: defaults.latencyThresholdMs,
            blockOnDisconnect = this[Keys.BLOCK_ON_DISCONNECT] ?: defaults.blockOnDisconnect,
            clearProxyOnStop = this[Keys.CLEAR_PROXY_ON_STOP] ?: defaults.clearProxyOnStop,
            tlsFingerprint = this[Keys.TLS_FINGERPRINT]
                ?.let { runCatching { TlsFingerprint.valueOf(it) }.getOrNull() }
                ?: defaults.tlsFingerprint,
            logLevel = this[Keys.LOG_LEVEL]
                ?.let { runCatching { LogLevel.valueOf(it) }.getOrNull() }
                ?: defaults.logLevel,
            persistLogs = this[Keys.PERSIST_LOGS] ?: defaults.persistLogs,
        )
    }

    // Writes every field, not only the changed one, and stores enums by name, so renaming an enum
    // constant makes older stored values read back as the default.
    private fun MutablePreferences.writeTo(s: VpnSettings) {
        this[Keys.PROTOCOL] = s.defaultProtocol.name
        this[Keys.AUTO_BOOT] = s.autoConnectOnBoot
        this[Keys.KILL_SWITCH] = s.killSwitch
        this[Keys.IPV6] = s.ipv6Enabled
        // Stored as given; readFrom applies no range check, so only setMtu enforces 1280..1500.
        this[Keys.MTU] = s.mtu
        this[Keys.DNS_CUSTOM_ENABLED] = s.dnsCustomEnabled
        // The legacy name that readFrom maps to DOH is overwritten here, because the mapped
        // constant's name is written back on the next update.
        this[Keys.DNS_MODE] = s.dnsMode.name
        this[Keys.DNS_PRIMARY] = s.dnsPrimary
        this[Keys.DNS_SECONDARY] = s.dnsSecondary
        this[Keys.BLOCK_DNS_LEAK] = s.blockDnsLeak
        this[Keys.AD_BLOCK_ENABLED] = s.adBlockEnabled
        this[Keys.ROUTING_MODE] = s.routingMode.name
        this[Keys.BYPASS_LAN] = s.bypassLan
        this[Keys.BYPASS_RU] = s.bypassRu
        this[Keys.PER_APP_MODE] = s.perAppMode.name
        this[Keys.AUTO_FAILOVER] = s.autoFailover
        this[Keys.HEALTHCHECK_INTERVAL] = s.healthcheckIntervalSec
        this[Keys.LATENCY_THRESHOLD] = s.latencyThresholdMs
        this[Keys.BLOCK_ON_DISCONNECT] = s.blockOnDisconnect
        this[Keys.CLEAR_PROXY_ON_STOP] = s.clearProxyOnStop
        this[Keys.TLS_FINGERPRINT] = s.tlsFingerprint.name
        this[Keys.LOG_LEVEL] = s.logLevel.name
        this[Keys.PERSIST_LOGS] = s.persistLogs
    }

    // The string names are the on-disk identity of each setting; renaming one leaves the old value
    // unreachable, and the setting then reads as its default.
    private object Keys {
        // Подключение
        val PROTOCOL = stringPreferencesKey("default_protocol")
        val AUTO_BOOT = booleanPreferencesKey("auto_connect_on_boot")
        val KILL_SWITCH = booleanPreferencesKey("kill_switch")
        val IPV6 = booleanPreferencesKey("ipv6_enabled")
        val MTU = intPreferencesKey("mtu")
        // DNS
        val DNS_CUSTOM_ENABLED = booleanPreferencesKey("dns_custom_enabled")
        val DNS_MODE = stringPreferencesKey("dns_mode")
        val DNS_PRIMARY = stringPreferencesKey("dns_primary")
        val DNS_SECONDARY = stringPreferencesKey("dns_secondary")
        val BLOCK_DNS_LEAK = booleanPreferencesKey("block_dns_leak")
        val AD_BLOCK_ENABLED = booleanPreferencesKey("ad_block_enabled")
        // Маршрутизация
        val ROUTING_MODE = stringPreferencesKey("routing_mode")
        val BYPASS_LAN = booleanPreferencesKey("bypass_lan")
        val BYPASS_RU = booleanPreferencesKey("bypass_ru")
        val PER_APP_MODE = stringPreferencesKey("per_app_mode")
        // Автоматизация
        val AUTO_FAILOVER = booleanPreferencesKey("auto_failover")
        /**
         * Holds seconds, the value that setHealthcheckInterval keeps within 5..600.
         */
        val HEALTHCHECK_INTERVAL = intPreferencesKey("healthcheck_interval")
        val LATENCY_THRESHOLD = intPreferencesKey("latency_threshold_ms")
        val BLOCK_ON_DISCONNECT = booleanPreferencesKey("block_on_disconnect")
        val CLEAR_PROXY_ON_STOP = booleanPreferencesKey("clear_proxy_on_stop")
        // Продвинутые
        val TLS_FINGERPRINT = stringPreferencesKey("tls_fingerprint")
        /**
         * Holds a LogLevel constant name, as written by writeTo and parsed back with valueOf.
         */
        val LOG_LEVEL = stringPreferencesKey("log_level")
        val PERSIST_LOGS = booleanPreferencesKey("persist_logs")
    }
}
