package com.torvaren.client.feature.notifications

import com.torvaren.client.core.network.BaseUrlProvider
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.InboxItem
import com.torvaren.client.core.network.resolveMediaUrl
import com.torvaren.client.core.storage.TokenStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Inbox shared by the inbox screen and the system notifier. Polls while signed in; items not seen
 * in an earlier load go out on [arrivals] (the first load after sign-in only records them).
 */
@Singleton
class NotificationsRepository @Inject constructor(
    private val api: ClientApi,
    private val tokenStore: TokenStore,
    private val baseUrl: BaseUrlProvider,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null
    private var seenIds: Set<String>? = null

    private val _items = MutableStateFlow<List<InboxItem>>(emptyList())
    val items: StateFlow<List<InboxItem>> = _items.asStateFlow()

    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()

    private val _arrivals = MutableSharedFlow<InboxItem>(extraBufferCapacity = 16)
    val arrivals: SharedFlow<InboxItem> = _arrivals.asSharedFlow()

    /** Starts the poll loop once per process; later calls do nothing. */
    @Synchronized
    fun startPolling() {
        if (pollJob != null) return
        pollJob = scope.launch {
            while (true) {
                if (tokenStore.authorized.value) runCatching { refreshOnce() }
                else { seenIds = null; _items.value = emptyList(); _unread.value = 0 }
                delay(POLL_MS)
            }
        }
    }

    suspend fun refreshOnce() {
        val list = api.getInbox().data.orEmpty().map { it.copy(imageUrl = baseUrl.resolveMediaUrl(it.imageUrl)) }
        val seen = seenIds
        seenIds = seen.orEmpty() + list.map { it.id }
        _items.value = list
        _unread.value = runCatching { api.getUnreadCount().data?.count }.getOrNull()
            ?: list.count { it.status != STATUS_READ }
        if (seen != null) list.filter { it.id !in seen && it.status != STATUS_READ }.forEach { _arrivals.emit(it) }
    }

    /** A failed request still hides the item here; the next poll brings it back if unread. */
    suspend fun markRead(id: String) {
        runCatching { api.markNotificationRead(id) }
        _items.value = _items.value.map { if (it.id == id) it.copy(status = STATUS_READ) else it }
        _unread.value = _items.value.count { it.status != STATUS_READ }
    }

    suspend fun markAllRead() {
        runCatching { api.markAllNotificationsRead() }
        _items.value = _items.value.map { it.copy(status = STATUS_READ) }
        _unread.value = 0
    }

    private companion object {
        const val POLL_MS = 60_000L
        const val STATUS_READ = "READ"
    }
}
