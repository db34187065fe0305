/*
 * Keeps the promo-code screen state in one StateFlow of PromoUi and sends activation requests to
 * the client API. Input goes through setCode, which normalizes it; activate then checks length,
 * loading and login before it launches the request. The result is written back into the same state
 * as either successDays or an error message with its code. When the user is not signed in,
 * needsAuth is raised instead of calling the API, and ackNeedsAuth clears it afterwards.
 */
package com.torvaren.client.feature.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torvaren.client.core.network.ActivatePromoBody
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.toApiException
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.core.network.userMessage
import com.torvaren.client.core.storage.DeviceFingerprintProvider
import com.torvaren.client.core.storage.TokenStore

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Активация промокода.
 * Неавторизованному пользователю выставляется needsAuth — экран запросит вход.
 */
@HiltViewModel
class PromoViewModel @Inject constructor(
    private val api: ClientApi,
    private val fingerprintProvider: DeviceFingerprintProvider,
    private val tokenStore: TokenStore,
) : ViewModel() {

    private val _state = MutableStateFlow(PromoUi())
    val state: StateFlow<PromoUi> = _state.asStateFlow()

    /** Живое состояние авторизации. */
    val isAuthorized: StateFlow<Boolean> = tokenStore.authorized

    fun setCode(value: String) {
        // промокод — в верхнем регистре, только буквы, цифры и '-', не длиннее 40 символов.
        val sanitized = value.uppercase()
            .filter { it.isLetterOrDigit() || it == '-' }
            .take(40)
        // Editing clears any earlier error so an old message is not left next to a changed code;
        // for example "ab-1 c!" becomes "AB-1C".
        _state.value = _state.value.copy(code = sanitized, error = null, errorCode = null)
    }

    fun activate() {
        val s = _state.value
        // Codes shorter than three characters are ignored, and a request already in progress
        // blocks a second one.
        if (s.code.length < 3 || s.isLoading) return
        // неавторизованному — запросить вход, введённый код сохраняем.
        if (!tokenStore.authorized.value) {
            _state.value = s.copy(needsAuth = true)
            return
        }
        viewModelScope.launch {
            _state.value = s.copy(isLoading = true, error = null, errorCode = null)
            // The device fingerprint is sent with the code, and runCatching routes thrown errors
            // to onFailure.
            runCatching { api.activatePromo(ActivatePromoBody(s.code, fingerprintProvider.getFingerprint())) }
                .onSuccess { resp ->
                    val data = resp.data
                    // Success needs both the flag and a non-null data; anything else becomes an
                    // error with the server's code.
                    if (resp.success && data != null) {
                        _state.value = _state.value.copy(isLoading = false, successDays = data.durationDays)
                    } else {
                        _state.value = _state.value.copy(
                            isLoading = false,
                            error = resp.error.userFacingOr("Не удалось активировать промокод"),
                            errorCode = resp.code,
                        )
                    }
                }
                .onFailure { e ->
                    val ex = e.toApiException()
                    // If the exception converts to an API exception, its message and apiCode are
                    // used; otherwise errorCode stays null.
                    _state.value = _state.value.copy(isLoading = false, error = (ex ?: e).userMessage(), errorCode = ex?.apiCode)
                }
        }
    }

    fun ackNeedsAuth() { _state.value = _state.value.copy(needsAuth = false) }

    /**
     * Restores all defaults, dropping the code, errors and successDays.
     */
    fun reset() { _state.value = PromoUi() }
}
