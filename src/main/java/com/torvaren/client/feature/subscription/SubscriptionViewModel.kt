/*
 * Holds the subscription screen's state in one flow that every action updates by copying the
 * current value, so fields an action does not set keep their last value. Loading starts at
 * construction, a successful promo code triggers another load, and a purchase only publishes the
 * returned payment URL.
 */
package com.torvaren.client.feature.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.ApplyPromoBody
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.PurchaseBody
import com.torvaren.client.core.network.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SubscriptionViewModel @Inject constructor(
    private val api: ClientApi
) : ViewModel() {

    private val _state = MutableStateFlow(SubscriptionUiState())
    val state: StateFlow<SubscriptionUiState> = _state

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clears the previous error before fetching, so a stale message does not outlive a new
            // attempt.
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching {
                val plans = api.getPlans()
                // The requests run one after another, so if the plans call throws, the
                // subscription call is skipped and both earlier values stay.
                val sub = api.getSubscription()
                _state.value = _state.value.copy(
                    plans = plans.data ?: emptyList(),
                    subscription = sub.data,
                    loading = false
                )
            }.onFailure {
                _state.value = _state.value.copy(
                    loading = false,
                    error = it.userMessage()
                )
            }
        }
    }

    fun applyPromo(code: String) {
        // Blank or whitespace-only codes are dropped without a request, and other codes are sent
        // trimmed.
        if (code.isBlank()) return
        viewModelScope.launch {
            runCatching { api.applyPromo(ApplyPromoBody(code.trim())) }
                .onSuccess {
                    _state.value = _state.value.copy(
                        promoMessage = it.message ?: "Активирован: +${it.data?.durationDays ?: 0} дней"
                    )
                    // Reloads so the new subscription term appears, and this reload also resets
                    // error to null.
                    refresh()
                }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
        }
    }

    fun purchase(planId: String, tierMonths: Int, paymentProvider: String) {
        viewModelScope.launch {
            runCatching {
                api.purchase(PurchaseBody(planId, tierMonths, paymentProvider = paymentProvider))
            }
                .onSuccess {
                    _state.value = _state.value.copy(
                        paymentUrl = it.data?.paymentUrl
                    )
                }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
        }
    }
}
