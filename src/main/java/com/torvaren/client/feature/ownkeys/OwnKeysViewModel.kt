/*
 * Backs the screen for user-supplied subscriptions: it exposes repository sources and controller
 * selection as StateFlows and adds its own busy flags, ping results and one-shot messages. Each
 * user action launches a coroutine in viewModelScope, does its work through OwnKeysRepository,
 * then reports the outcome through the messages flow. Location ids built with toLocationItem are
 * the shared keys that link servers to the selection, to the pings map and to the removal logic.
 * The controller's selection is changed or cleared only while VPN state is Disconnected or Error.
 */
package com.torvaren.client.feature.ownkeys

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.domain.models.OwnSource
import com.torvaren.client.vpn.Reachability
import com.torvaren.client.vpn.VpnController
import com.torvaren.client.vpn.own.OwnKeysRepository
import com.torvaren.client.vpn.own.toLocationItem
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Экран «Свои ключи»: добавление, обновление и удаление подписок, замер задержки серверов.
 */
@HiltViewModel
class OwnKeysViewModel @Inject constructor(
    private val repository: OwnKeysRepository,
    private val controller: VpnController,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    val sources: StateFlow<List<OwnSource>> = repository.sources

    /** Выбранная локация. */
    val selectedLocationId: StateFlow<String?> = controller.selectedLocationId

    /**
     * True while an add call is in progress; add returns at once while it is set.
     */
    private val _adding = MutableStateFlow(false)
    val adding = _adding.asStateFlow()

    /**
     * Ids of sources whose refresh is running; each update builds a new set so the StateFlow
     * emits.
     */
    private val _refreshing = MutableStateFlow<Set<String>>(emptySet())
    val refreshing = _refreshing.asStateFlow()

    private val _pings = MutableStateFlow<Map<String, Reachability.Result>>(emptyMap())
    /** locationId → результат замера. */
    val pings = _pings.asStateFlow()

    /** ID источников, для которых сейчас идёт измерение — чтобы не запускать дважды. */
    private val _pinging = MutableStateFlow<Set<String>>(emptySet())
    val pinging = _pinging.asStateFlow()

    /** Разовые сообщения (итог добавления/обновления). */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * tryEmit on this flow never suspends; extra capacity keeps up to four unread messages for a
     * slow collector, while messages sent with no collector are lost.
     */
    val messages = _messages.asSharedFlow()

    /**
     * Runs once for each ViewModel instance, not each time the screen is shown.
     */
    init {
        // Тихо подтягиваем подписки, по которым уже прошёл срок актуальности.
        viewModelScope.launch { repository.refreshStale() }
    }

    fun add(text: String, onDone: (Boolean) -> Unit = {}) {
        if (_adding.value) return
        viewModelScope.launch {
            _adding.value = true
            val result = repository.add(text)
            // Cleared only after the suspending add returns, so the flag spans the whole
            // repository call.
            _adding.value = false
            when (result) {
                is OwnKeysRepository.AddResult.Added -> {
                    _messages.tryEmit(result.message)
                    // Выбираем новый сервер ТОЛЬКО когда VPN не активен: не уводим пользователя
                    // с текущего подключения.
                    result.locationId?.let { id ->
                        if (controller.state.value.isIdle()) {
                            // The new id is looked up again in current repository data so the
                            // country can be taken from the derived LocationItem.
                            repository.findNow(id)?.let { (source, server) ->
                                controller.select(id, server.toLocationItem(source).country)
                            }
                        }
                    }
                    onDone(true)
                }
                is OwnKeysRepository.AddResult.Failed -> {
                    _messages.tryEmit(result.message)
                    onDone(false)
                }
            }
        }
    }

    fun refresh(sourceId: String) {
        if (sourceId in _refreshing.value) return
        viewModelScope.launch {
            _refreshing.value = _refreshing.value + sourceId
            val message = repository.refresh(sourceId)
            _refreshing.value = _refreshing.value - sourceId
            // A null message from the repository is taken as success and replaced by the default
            // text.
            _messages.tryEmit(message ?: "Подписка обновлена.")
        }
    }

    fun remove(sourceId: String) {
        viewModelScope.launch {
            // The source is read before removal because it is gone afterwards, and its server ids
            // are derived the same way as selection ids.
            val removed = repository.sources.value.firstOrNull { it.id == sourceId }
            repository.remove(sourceId)
            if (removed != null) forgetSelection(removed.servers.map { it.toLocationItem(removed).id })
        }
    }

    fun removeServer(locationId: String) {
        viewModelScope.launch {
            repository.removeServer(locationId)
            forgetSelection(listOf(locationId))
        }
    }

    /** Подключиться к выбранному серверу подписки. */
    fun connect(item: LocationItem) = controller.connectTo(item.id, item.country)

    /**
     * Замеряет задержку до каждого сервера подписки и складывает результат в [pings].
     * Без сети все серверы помечаются как [Reachability.Result.NoInternet].
     */
    fun ping(source: OwnSource) {
        if (source.id in _pinging.value) return
        viewModelScope.launch {
            _pinging.value = _pinging.value + source.id
            val items = source.servers.map { it.toLocationItem(source) }
            val results = if (!Reachability.hasNetwork(appContext)) {
                items.map { it.id to Reachability.Result.NoInternet }
            } else {
                coroutineScope {
                    items.map { item ->
                        async(Dispatchers.IO) {
                            // A missing port falls back to 443.
                            val port = item.port ?: 443
                            // Only entries with no security setting and a protocol other than
                            // HYSTERIA2 get the bare TCP probe; all others go to
                            // Reachability.probe with protocol and SNI.
                            val result = if (item.security == null && item.protocol != "HYSTERIA2") {
                                tcpProbe(item.ip, port)
                            } else {
                                Reachability.probe(item.ip, port, item.protocol, item.sni)
                            }
                            item.id to result
                        }
                    }.awaitAll()
                }
            }
            // Merged into the existing map, so results of other sources stay and ids measured
            // again are overwritten.
            _pings.value = _pings.value + results.toMap()
            // The guard is released only after results are stored, so a second ping of the same
            // source is ignored until then.
            _pinging.value = _pinging.value - source.id
        }
    }

    /** Сбрасывает выбор, если выбранная локация удалена, а VPN не активен. */
    private fun forgetSelection(ids: List<String>) {
        // With nothing selected there is nothing to clear.
        val selected = controller.selectedLocationId.value ?: return
        if (selected in ids && controller.state.value.isIdle()) controller.clearSelection()
    }

    /**
     * Connecting and connected states count as busy, so selection is left alone during them.
     */
    private fun VpnState.isIdle(): Boolean = this is VpnState.Disconnected || this is VpnState.Error

    /** Медиана задержки трёх TCP-рукопожатий (нс→мс). */
    private fun tcpProbe(host: String, port: Int): Reachability.Result {
        val samples = mutableListOf<Int>()
        repeat(3) {
            val start = System.nanoTime()
            val ok = runCatching {
                // A 3000 ms connect timeout bounds each attempt; runCatching turns timeouts and
                // errors into a failed attempt that adds no sample.
                Socket().use { it.connect(InetSocketAddress(host, port), 3_000) }
            }.isSuccess
            // Integer division truncates, e.g. 12_700_000 ns gives 12 ms.
            val ms = ((System.nanoTime() - start) / 1_000_000).toInt()
            if (ok) samples += ms
        }
        // Samples [40, 12, 25] sort to [12, 25, 40] and index 3/2 = 1 gives 25; with two samples
        // [12, 40], index 1 gives the larger one, 40.
        return if (samples.isEmpty()) Reachability.Result.Unreachable
        else Reachability.Result.Ok(samples.sorted()[samples.size / 2])
    }
}
