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

    init {
        refresh()
        startLiveRefresh()
    }

    fun toggleConnection() { controller.toggle() }

    /** Загружает локации (при ошибке и пустом списке — из кэша) и профиль пользователя. */
    fun refresh() {
        viewModelScope.launch {
            _refreshing.value = true
            val locations = runCatching { api.getLocations() }
            locations.getOrNull()?.let { res ->
                if (res.success) {
                    // A successful response with null data clears the list and still caches the
                    // empty result.
                    _locations.value = res.data ?: emptyList()
                    controller.rememberLocations(_locations.value)
                }
            }
            // Falls back to the cache only when the request threw and nothing is shown yet. A
            // response with success false never triggers it, and fresher data is never
            // overwritten.
            if (locations.isFailure && _locations.value.isEmpty()) {
                controller.cachedLocations()?.let { _locations.value = it }
            }
            // Runs after locations. A failed or unsuccessful profile call keeps the previous user,
            // which stays null at first.
            runCatching { api.getMe() }.getOrNull()?.let { res ->
                if (res.success) _user.value = res.data
            }
            _refreshing.value = false
        }
    }

    /** Каждые 2 минуты обновляет данные, если VPN подключён. */
    private fun startLiveRefresh() {
        viewModelScope.launch {
            while (true) {
                // Waits before the first check, since init has already refreshed once. For
                // example, a refresh happens at two minutes, then at four, and so on, until the
                // scope is cancelled.
                delay(2 * 60_000L)
                // refresh launches its own coroutine without waiting. A slow refresh may still be
                // running when the next tick starts another, and either can reset refreshing
                // first.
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
