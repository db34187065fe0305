/*
 * Backs the locations screen with a single LocationsUiState flow that several independent
 * coroutines update by copying the current value, each changing only its own fields. Tab
 * visibility loads once at creation. onAuthChanged reloads the location list, the subscription
 * status and the device limit; each of these clears its fields without a network call when the
 * user is not authorized. Selecting, connecting to and caching locations is left to VpnController,
 * and the ping check probes every listed location in parallel.
 */
package com.torvaren.client.feature.locations

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.userMessage
import com.torvaren.client.core.storage.TokenStore
import com.torvaren.client.vpn.Reachability
import com.torvaren.client.vpn.VpnController
import com.torvaren.client.vpn.own.OwnKeysRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class LocationsViewModel @Inject constructor(
    private val api: ClientApi,
    private val controller: VpnController,
    tokenStore: TokenStore,
    @ApplicationContext private val appContext: Context,
    ownKeys: OwnKeysRepository,                    // API-free own locations
) : ViewModel() {

    /** Локации своих ключей, реактивно обновляются */
    val ownLocations: StateFlow<List<LocationItem>> = ownKeys.locations

    /**
     * Each coroutine reads the latest value after its suspension point before copying, so parallel
     * loads do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(LocationsUiState())
    val state: StateFlow<LocationsUiState> = _state
    val isAuthorized: StateFlow<Boolean> = tokenStore.authorized

    /** Live-выбор локации — тот же что у VpnController. */
    val selectedLocationId = controller.selectedLocationId

    init {
        // Видимость табов грузим один раз, независимо от авторизации.
        loadTabsVisibility()
    }

    /**
     * Состояние авторизации изменилось. Перезагружает
     * locations + subscription + device-state.
     */
    fun onAuthChanged() {
        refresh()
        loadSubscriptionStatus()
        loadDeviceState()
    }

    /**
     * Какие табы показывать — по ответу бэкенда.
     */
    private fun loadTabsVisibility() {
        viewModelScope.launch {
            // A failed call or a null data field keeps the tab defaults from LocationsUiState.
            runCatching { api.getTabsVisibility() }.onSuccess { res ->
                res.data?.let {
                    _state.value = _state.value.copy(
                        showTabNormal = it.normal, showTabWhitelist = it.whitelist, showTabFree = it.free,
                    )
                }
            }
        }
    }

    /** Проверяет статус подписки юзера через /me. */
    private fun loadSubscriptionStatus() {
        if (!isAuthorized.value) {
            _state.value = _state.value.copy(subscriptionActive = false); return
        }
        viewModelScope.launch {
            runCatching { api.getMe() }.onSuccess { res ->
                val sub = res.data?.subscription
                // The subscription counts as active only if the status is not NONE in any letter
                // case and endDate parses to a future instant. For example, an ACTIVE status with
                // a past date gives false, and an unparseable date also gives false through
                // getOrDefault.
                val active = sub != null
                    && !sub.status.equals("NONE", ignoreCase = true)
                    && runCatching { Instant.parse(sub.endDate).isAfter(Instant.now()) }.getOrDefault(false)
                _state.value = _state.value.copy(subscriptionActive = active)
            }.onFailure {
                // A failed /me call is shown as no active subscription instead of an error.
                _state.value = _state.value.copy(subscriptionActive = false)
            }
        }
    }

    /**
     * Грузит overLimit из /devices.
     */
    fun loadDeviceState() {
        if (!isAuthorized.value) {
            _state.value = _state.value.copy(overLimit = false); return
        }
        viewModelScope.launch {
            // A null data field or a null overLimit gives false. A failed call leaves the previous
            // overLimit unchanged.
            runCatching { api.getDevices() }.onSuccess { res ->
                _state.value = _state.value.copy(overLimit = res.data?.overLimit == true)
            }
        }
    }

    fun refresh() {
        if (!isAuthorized.value) {
            _state.value = _state.value.copy(items = emptyList(), loading = false, error = null)
            return
        }
        viewModelScope.launch {
            // The old items stay visible while loading. The error is cleared here, so a later
            // fallback to the cache ends with no error shown.
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching { api.getLocations() }
                .onSuccess { r ->
                    val items = r.data ?: emptyList()
                    _state.value = _state.value.copy(items = items, loading = false)
                    // The cache is refreshed only on a successful response, so the fallback below
                    // shows the last list the server returned.
                    controller.rememberLocations(items)   // кэш локаций в контроллере
                }
                .onFailure { e ->
                    // Бэкенд не ответил — показываем кэшированные локации, если есть, иначе ошибку.
                    val cached = controller.cachedLocations()
                    // An empty cache counts the same as no cache, so the user sees the error
                    // message.
                    _state.value = if (!cached.isNullOrEmpty()) {
                        _state.value.copy(items = cached, loading = false)
                    } else {
                        _state.value.copy(loading = false, error = e.userMessage())
                    }
                }
        }
    }

    fun connect(item: LocationItem) {
        // This only passes the id and country to the controller. The resulting choice is seen
        // through selectedLocationId.
        controller.connectTo(item.id, item.country)
    }

    /** Пинг всех локаций */
    fun checkAllPings() {
        viewModelScope.launch {
            _state.value = _state.value.copy(checking = true)
            // The ping check works on the items present at this moment, and pings are keyed by
            // their ids.
            val items = _state.value.items
            // Нет сети → не флудим серверы, сразу NoInternet
            if (!Reachability.hasNetwork(appContext)) {
                _state.value = _state.value.copy(
                    pings = items.associate { it.id to Reachability.Result.NoInternet },
                    checking = false,
                )
                return@launch
            }
            // Пингуем параллельно
            val results = coroutineScope {
                items.map { item ->
                    async(Dispatchers.IO) {
                        // A location with no port is probed on 443.
                        val result = Reachability.probe(item.ip, item.port ?: 443, item.protocol, item.sni)
                        item.id to result
                    }
                }.awaitAll()
            }
            // Все упали → различаем причину: нет интернета vs блокировка хоста
            val allFail = results.none { (_, r) -> r is Reachability.Result.Ok }
            // When every probe fails, a second check tells no internet apart from blocked hosts.
            // For example, if three locations all fail and hasInternet is false, all three show
            // NoInternet. If hasInternet is true, each keeps its own failure result.
            val summary = if (allFail && !Reachability.hasInternet(appContext)) {
                items.associate { it.id to Reachability.Result.NoInternet }
            } else results.toMap()
            // The whole pings map is replaced, so ids not in this snapshot lose their earlier
            // results.
            _state.value = _state.value.copy(pings = summary, checking = false)
        }
    }
}
