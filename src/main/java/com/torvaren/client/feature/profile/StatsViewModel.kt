/*
 * Fetches weekly stats on creation and on each refresh call, and publishes every step as one
 * StatsUiState through a state flow. A refresh marks loading, then either replaces the state with
 * fresh data or keeps the old data and sets an error message.
 */
package com.torvaren.client.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.core.network.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class StatsViewModel @Inject constructor(
    private val api: ClientApi,
) : ViewModel() {

    private val _state = MutableStateFlow(StatsUiState())
    val state: StateFlow<StatsUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Earlier data stays visible during the reload, and only the error is cleared.
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching { api.getWeeklyStats() }
                .onSuccess { resp ->
                    if (resp.success && resp.data != null) {
                        // Building a fresh state leaves the error at its null default.
                        _state.value = StatsUiState(data = resp.data, isLoading = false)
                    } else {
                        // Reached when success is false or data is null; userFacingOr is given a
                        // fixed fallback text.
                        _state.value = _state.value.copy(
                            error = resp.error.userFacingOr("Не удалось загрузить статистику"),
                            isLoading = false,
                        )
                    }
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = e.userMessage(), isLoading = false)
                }
        }
    }
}
