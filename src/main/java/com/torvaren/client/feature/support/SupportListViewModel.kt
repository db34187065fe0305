/*
 * Keeps the support ticket list in a StateFlow of SupportListUi and starts loading it from
 * SupportRepository as soon as the view model is created. refresh replaces the whole state with
 * the loaded list, or with an empty list and an error message. closeTicket marks the ticket closed
 * in the list at once, then reloads on success or puts the earlier list back on failure.
 */
package com.torvaren.client.feature.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.SupportTicketSummary
import com.torvaren.client.core.network.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SupportListViewModel @Inject constructor(
    private val repo: SupportRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(SupportListUi())
    val state: StateFlow<SupportListUi> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Keeps the current items on screen while loading and clears any earlier error.
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching { repo.list() }
                .onSuccess { _state.value = SupportListUi(items = it, loading = false) }
                .onFailure {
                    _state.value = SupportListUi(
                        items = emptyList(),
                        loading = false,
                        error = it.userMessage("Не удалось загрузить тикеты"),
                    )
                }
        }
    }

    fun closeTicket(id: String) {
        // The list is saved before the local edit so a failed close can put it back.
        val prev = _state.value.items
        _state.value = _state.value.copy(
            items = prev.map { if (it.id == id) it.copy(status = "CLOSED") else it },
            error = null,
        )
        viewModelScope.launch {
            // On success the list is reloaded from the server instead of trusting the local CLOSED
            // status.
            runCatching { repo.close(id) }
                .onSuccess { refresh() }
                .onFailure {
                    // Restores the saved list, which replaces any list loaded in the meantime.
                    _state.value = _state.value.copy(
                        items = prev,
                        error = it.userMessage("Не удалось закрыть тикет"),
                    )
                }
        }
    }
}
