package com.torvaren.client.feature.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.InboxItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class NotificationsViewModel @Inject constructor(
    private val repo: NotificationsRepository,
) : ViewModel() {

    /**
     * These expose the repository's flows directly, so every screen sharing this repository sees
     * the same state.
     */
    val items: StateFlow<List<InboxItem>> = repo.items
    val unread: StateFlow<Int> = repo.unread
    val arrivals: SharedFlow<InboxItem> = repo.arrivals

    init {
        // Poll for new messages, then load the inbox once right away.
        repo.startPolling()
        // runCatching drops any failure from the first load, so the error never reaches
        // viewModelScope and the view model stays alive; the inbox keeps its prior items until
        // polling or refresh succeeds.
        viewModelScope.launch { runCatching { repo.refreshOnce() } }
    }

    fun refresh(): Job = viewModelScope.launch { runCatching { repo.refreshOnce() } }
    /**
     * Unlike refresh, a failure here is not caught and propagates to viewModelScope.
     */
    fun markRead(id: String): Job = viewModelScope.launch { repo.markRead(id) }
    fun markAllRead(): Job = viewModelScope.launch { repo.markAllRead() }

    /** This version keeps no offline inbox: the server-backed paths always apply. */
    val isOfflineMode = false
    fun markReadOffline(id: String) = markRead(id)
    fun openOfflineTicket() = Unit
    /** Opening a ticket reads every notification that points to it; the chat marks the ticket itself read. */
    fun openTicket(ticketId: String) = items.value.filter { it.ticketId == ticketId && it.status != "READ" }.forEach { markRead(it.id) }
}
