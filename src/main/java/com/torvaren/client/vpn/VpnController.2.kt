package com.torvaren.client.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.storage.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Singleton
class VpnController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsRepo: SettingsRepository,
    @Named("appScope") private val scope: CoroutineScope
) {
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)

    private val _selectedLocationId = MutableStateFlow<String?>(null)
    private var connectJob: Job? = null

    @Volatile
    private var stopping = false

    @Volatile
    private var switching = false
    internal suspend fun connectToPreferredLocation() {
        // State moves to Connecting before settings and locations load, so the UI reflects the
        // attempt immediately.
        _state.value = VpnState.Connecting(VpnState.Connecting.Stage.PREPARE)
        val pref = settingsRepo.settings.first()
        val wanted = pref.defaultProtocol.name

        // Only active servers are candidates; prefer one matching the configured protocol.
        val locations = locationsOrCached().filter { it.serverActive }
        if (locations.isEmpty()) {
            _state.value = VpnState.Error("Нет доступных локаций")
            return
        }
        // If no active location matches the preferred protocol, the first active one is used
        // instead.
        val pick = locations.firstOrNull { it.protocol.equals(wanted, true) } ?: locations.first()
        Log.i(
            "VpnController",
            "локация не выбрана — берём ${pick.country} (${pick.protocol}) по настройке $wanted"
        )
        connectTo(pick.id, pick.country)
    }
    internal fun onCoreDied() {
        // A core exit during our own stop or a location switch is expected, so only an unexpected
        // death while Connected triggers a reconnect.
        if (stopping || switching) return
        if (_state.value !is VpnState.Connected) return
        // Without a remembered location there is nothing to reconnect to.
        val id = _selectedLocationId.value ?: return
        Log.w("VpnController", "процесс ядра умер вне нашей остановки — переподключаемся")
        scope.launch { reconnectAfterCoreDeath(id) }
    }
    private var degradedJob: Job? = null

    internal fun startDegradedWatch(locationId: String) {
        // Locations identified by OwnKeyIds get no degradation watchdog.
        if (OwnKeyIds.isOwn(locationId)) return
        // Only one watchdog runs at a time.
        if (degradedJob?.isActive == true) return
        degradedJob = scope.launch { watchDegraded(locationId) }
    }

    internal suspend fun phoneHasInternet(): Boolean = coroutineScope {
        runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return@runCatching false
            val caps = cm.getNetworkCapabilities(net) ?: return@runCatching false
            // Requires a validated network, so a connected network without working internet
            // reports false.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.getOrElse { true } // can't tell → don't declare a phone outage
    }

    /**
     * Any probe result other than Ok counts as down, so inconclusive results also mark the server
     * unavailable.
     */
    internal suspend fun serverDown(loc: LocationItem): Boolean {
        // A location without a port is probed on 443.
        val port = loc.port ?: 443
        val r = Reachability.probe(loc.ip, port, loc.protocol, loc.sni)
        Log.i("VpnController", "сервер «${loc.country}» по проверке списка: $r")
        return r !is Reachability.Result.Ok
    }

    /**
     * Plain TCP connect with a 1.5 s timeout; any exception, including a timeout or unresolved
     * host, yields false rather than propagating.
     */
    internal suspend fun tcpReachable(host: String, port: Int): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            Socket().use { s ->
                s.connect(
                    InetSocketAddress(
                        host,
                        port
                    ), 1_500
                ); true
            }
        }.getOrDefault(false)
    }

    /**
     * The previous connect job is handed to failover rather than cancelled here, so failover
     * decides how to treat it.
     */
    internal fun startFailover(failedLocationId: String) {
        val prev = connectJob
        connectJob = scope.launch {
            failover(failedLocationId, prev)
        }
    }

}
