/*
 * Shows a server-loaded trial notice as observable banner state. Each true authorization emission
 * triggers a fetch that replaces the state. Dismissing clears the state, then acknowledges on the
 * server, and both calls ignore failures.
 */
package com.torvaren.client.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.TrialNotice
import com.torvaren.client.core.storage.TokenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Баннер пробного периода: при каждой авторизации загружает объявление с сервера,
 * ошибки загрузки молча игнорируются.
 */
@HiltViewModel
class TrialNoticeViewModel @Inject constructor(
    private val api: ClientApi,
    private val tokenStore: TokenStore,
) : ViewModel() {

    /**
     * Null means there is no banner, which is the state until a fetch succeeds.
     */
    private val _notice = MutableStateFlow<TrialNotice?>(null)
    val notice: StateFlow<TrialNotice?> = _notice

    init {
        viewModelScope.launch {
            // Only true values pass, and if a fetch fails the previous notice stays.
            tokenStore.authorized.filter { it }.collect {
                runCatching { _notice.value = api.trialNotice().data }
            }
        }
    }

    /** Скрывает баннер и подтверждает объявление на сервере. */
    fun dismiss() {
        _notice.value = null
        // The state is already cleared, so the banner stays hidden even if the acknowledgement
        // fails.
        viewModelScope.launch { runCatching { api.ackTrialNotice() } }
    }
}
