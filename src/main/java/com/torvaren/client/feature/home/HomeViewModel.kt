/*
 * Home screen state holder that passes through VPN state, notices, the selected location id and
 * the authorization flag, and keeps the user and location lists loaded from the API. Construction
 * starts one immediate refresh plus a loop that refreshes again every two minutes while connected.
 * A refresh writes the locations before fetching the profile, and falls back to the controller's
 * cached locations when the request throws. The selected id is combined with remote locations and
 * own-key data to give the current location and its source. A median TCP ping helper sits
 * alongside.
 */
package com.torvaren.client.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.domain.models.User
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.storage.TokenStore
import com.torvaren.client.vpn.VpnController
import com.torvaren.client.vpn.own.OwnKeysRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val controller: VpnController,
    private val api: ClientApi,
    tokenStore: TokenStore,
    ownKeys: OwnKeysRepository,
) : ViewModel() {

    val vpnState: StateFlow<VpnState> = controller.state
    val notices: SharedFlow<String> = controller.notices
    val selectedLocationId = controller.selectedLocationId
    val isAuthorized = tokenStore.authorized

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _locations = MutableStateFlow<List<LocationItem>>(emptyList())
    val locations: StateFlow<List<LocationItem>> = _locations.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /**
     * Property initializers and init blocks run in declaration order, so the flows refresh()
     * touches must stay declared above this block.
     */
    init {
        refresh()
        startLiveRefresh()
    }

    fun toggleConnection() { controller.toggle() }

    /** Загружает локации (при ошибке и пустом списке — из кэша) и профиль пользователя. */
    fun refresh() {
        viewModelScope.launch {
            // Stays true until the profile request also finishes, so the flag covers both calls.
            _refreshing.value = true
            val fetched = runCatching { api.getLocations() }
            fetched.getOrNull()?.let { res ->
                if (res.success) {
                    // A successful response with null data clears the list, and that empty list is
                    // also passed to rememberLocations.
                    _locations.value = res.data ?: emptyList()
                    controller.rememberLocations(_locations.value)
                }
            }
            // The cache is used only when the call threw and nothing is loaded yet; an
            // unsuccessful response, or a failure after an earlier load, keeps the current list.
            if (fetched.isFailure && _locations.value.isEmpty()) {
                controller.cachedLocations()?.let { _locations.value = it }
            }
            // A failed or unsuccessful profile call keeps the previous user value.
            runCatching { api.getMe() }.getOrNull()?.let { res ->
                if (res.success) _user.value = res.data
            }
            _refreshing.value = false
        }
    }

    /** Каждые 2 минуты обновляет данные, если VPN подключён. */
    private fun startLiveRefresh() {
        // The loop ends only when viewModelScope is cancelled; refresh() starts its own coroutine,
        // so the loop does not wait for it to finish.
        viewModelScope.launch {
            while (true) {
                delay(LIVE_REFRESH_MS)
                // The first check happens one full interval after construction, since the delay
                // comes before it.
                if (vpnState.value is VpnState.Connected) refresh()
            }
        }
    }

    /** Выбранная локация: remote-локация или своя. */
    val currentLocation = combine(
        selectedLocationId,
        _locations,
        ownKeys.locations,
    ) { id, remote, own ->
        if (OwnKeyIds.isOwn(id)) own.firstOrNull { it.id == id }
        else remote.firstOrNull { it.id == id }
    }.stateInWhileSubscribed(viewModelScope, null)

    /** Источник своего ключа выбранной своей локации. */
    val currentOwnSource = combine(
        selectedLocationId,
        ownKeys.sources,
    ) { id, sources ->
        if (!OwnKeyIds.isOwn(id)) null
        else sources.firstOrNull { src -> src.servers.any { OwnKeyIds.locationId(it.id) == id } }
    }.stateInWhileSubscribed(viewModelScope, null)
}

/**
 * WhileSubscribed(5_000) keeps the upstream combine running for 5 s after the last collector
 * leaves, and the flow holds the initial value until the first combined value arrives.
 */
private fun <T> Flow<T>.stateInWhileSubscribed(scope: CoroutineScope, initial: T): StateFlow<T> =
    stateIn(scope, SharingStarted.WhileSubscribed(5_000), initial)

// Интервал обновления живых данных подключения (мс).
private const val LIVE_REFRESH_MS = 120_000L

/** TCP-ping по 3 попыткам, возвращает медиану (ms) или null при недоступности. */
suspend fun tcpPing(host: String, port: Int, timeoutMs: Int): Int? = withContext(Dispatchers.IO) {
    val samples = mutableListOf<Int>()
    // Attempts run one after another, so an unreachable host can take about three times timeoutMs.
    repeat(3) {
        val start = System.nanoTime()
        val ok = runCatching {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        }.isSuccess
        // Failed attempts add no sample; the elapsed nanoseconds are truncated to whole
        // milliseconds.
        if (ok) samples += ((System.nanoTime() - start) / 1_000_000L).toInt()
    }
    // Index size/2 picks the median: [12, 30, 45] gives 30, while two samples [20, 40] give the
    // upper one, 40.
    if (samples.isEmpty()) null else samples.sorted()[samples.size / 2]
}
