package com.torvaren.client.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.PendingVerification
import com.torvaren.client.core.storage.DeviceIdProvider
import com.torvaren.client.core.storage.TokenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Фоновый опрос бэкенда: нет ли для текущего устройства ожидающих запросов
 * на подтверждение. Пока запрос есть, опрос частый; после ошибки — редкий;
 * в остальное время — раз в 30 секунд.
 */
@HiltViewModel
class PendingVerificationsViewModel @Inject constructor(
    private val api: ClientApi,
    private val tokenStore: TokenStore,
    private val deviceIdProvider: DeviceIdProvider,
) : ViewModel() {

    /** Первый из ожидающих запросов либо null. */
    private val _pending = MutableStateFlow<PendingVerification?>(null)
    val pending: StateFlow<PendingVerification?> = _pending

    init {
        viewModelScope.launch { pollLoop() }
    }

    private suspend fun pollLoop() {
        while (true) {
            var failed = false
            if (tokenStore.authorized.value) {
                try {
                    val res = api.pendingVerifications(deviceIdProvider.deviceUuid)
                    // Null data or an empty list both yield null.
                    _pending.value = res.data?.firstOrNull()
                } catch (_: Throwable) {
                    // Ошибку запроса не пробрасываем, лишь реже опрашиваем.
                    failed = true
                }
            } else {
                // Clears any prompt left from before sign-out.
                _pending.value = null
            }

            val interval = when {
                // Pending is checked before failure, so after a failed request the previous
                // non-null value stays and polling continues every 4 s.
                _pending.value != null -> 4_000L      // запрос ожидает → быстрый опрос
                failed -> 2 * 60_000L                 // ошибка запроса → раз в 2 мин
                else -> 30_000L                       // обычный опрос
            }
            // The loop ends only when viewModelScope is cancelled while suspended here.
            delay(interval)
        }
    }

    /** Явный отказ — запрос сразу убирается и отклоняется на сервере. */
    fun dismiss() {
        val p = _pending.value ?: return
        // Cleared before the server call so the prompt hides at once; if the call fails, the next
        // poll can bring it back.
        _pending.value = null
        viewModelScope.launch { runCatching { api.dismissPendingVerification(p.id, deviceIdProvider.deviceUuid) } }
    }
}
