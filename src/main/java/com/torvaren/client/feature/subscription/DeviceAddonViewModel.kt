/*
 * Drives the screen for buying extra device slots. It loads the device panel and the user's
 * profile, tracks the chosen pack, slot count and months, runs a checkout sheet that goes from
 * country to provider, then creates a payment and polls its status. All state lives in one
 * DeviceAddonUi flow, and every method updates it with copy on the latest value. Calls run in this
 * order: refresh fills info before the count and months limits apply, a country is selected before
 * startCheckout, and a successful checkout starts polling until dismissPayment or clearResult
 * resets the payment fields.
 */
package com.torvaren.client.feature.subscription

import android.content.Context
import android.telephony.TelephonyManager

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.CreatePaymentBody
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.core.network.userMessage

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class DeviceAddonViewModel @Inject constructor(
    private val api: ClientApi,
    savedState: SavedStateHandle,
    @ApplicationContext context: Context,
) : ViewModel() {

    /**
     * The initial packId comes from saved navigation state, and a blank value becomes null. A null
     * packId means buying a new add-on rather than extending a pack, and setCount and
     * startCheckout branch on that.
     */
    private val _state = MutableStateFlow(
        DeviceAddonUi(packId = savedState.get<String>("packId")?.takeIf { it.isNotBlank() }),
    )
    val state: StateFlow<DeviceAddonUi> = _state.asStateFlow()

    /**
     * Only one poll runs at a time: pollStatus cancels the previous one, and dismissPayment and
     * onCleared stop it.
     */
    private var pollJob: Job? = null

    /** Страна SIM — для автоматического выбора пикера. */
    private val simCountry: String? = runCatching {
        // The upper-cased SIM ISO code is kept only if paymentCountryByCode knows it, and
        // runCatching turns a failing system-service lookup into null.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        tm?.simCountryIso?.uppercase()?.takeIf { paymentCountryByCode(it) != null }
    }.getOrNull()

    init {
        // Loading starts when the view model is created, which matches isLoading defaulting to
        // true.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching {
                // Both requests run at once. Because of coroutineScope, a getDevices failure
                // cancels the sibling and reaches onFailure, while a getMe failure becomes null,
                // so the profile is optional.
                coroutineScope {
                    val devices = async { api.getDevices() }
                    val me = async { runCatching { api.getMe() }.getOrNull() }
                    devices.await() to me.await()
                }
            }.onSuccess { (response, meResponse) ->
                val info = response.data
                if (info != null) {
                    val current = _state.value
                    // If the saved packId is missing from the fresh packs, pack is null and packId
                    // resets to null, so the screen switches to a new add-on purchase.
                    val pack = info.packs.find { it.id == current.packId }
                    // Months keeps the current value if the server still offers it, else takes the
                    // first offered period, else 1 for an empty list; for example, periods [3, 6,
                    // 12] with current 1 give 3.
                    val months = info.addon?.periods.orEmpty()
                    // A pack fixes the count to its own. Otherwise the previous count is clamped
                    // to 1..maxNew, with a missing or non-positive maxNew treated as 1; for
                    // example, count 5 with maxNew 3 gives 3.
                    val count = pack?.count
                        ?: current.count.coerceIn(1, (info.addon?.maxNew ?: 1).coerceAtLeast(1))
                    _state.value = current.copy(
                        isLoading = false,
                        info = info,
                        packId = pack?.id,
                        count = count,
                        months = if (current.months in months) current.months else months.firstOrNull() ?: 1,
                        userCountryCode = meResponse?.data?.countryCode,
                    )
                } else {
                    // A response without data shows the server's user-facing error or the fallback
                    // text.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = response.error.userFacingOr("Не удалось загрузить устройства"),
                    )
                }
            }.onFailure {
                // Thrown failures, including from getDevices, are turned into a message by
                // userMessage.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = it.userMessage("Не удалось загрузить устройства"),
                )
            }
        }
    }

    /** Количество нового аддона (только когда пак не выбран). */
    fun setCount(value: Int) {
        val current = _state.value
        // With a pack chosen, the count belongs to the pack, so changes are ignored.
        if (current.packId != null) return
        // Uses the same bound as refresh, so count stays within 1..maxNew.
        val max = (current.info?.addon?.maxNew ?: 1).coerceAtLeast(1)
        _state.value = current.copy(count = value.coerceIn(1, max))
    }

    fun setMonths(value: Int) {
        // The value is stored as given; the next refresh replaces it only if it is not among the
        // offered periods.
        _state.value = _state.value.copy(months = value)
    }

    /** Открыть шторку выбора страны. */
    fun openCheckoutSheet() {
        // The SIM country wins over the profile country. If neither maps to a payment country, the
        // sheet opens with no selection so the user picks one.
        val autoCountry = paymentCountryByCode(simCountry ?: _state.value.userCountryCode)
        // Selection and providers from an earlier opening are reset before showing the sheet.
        _state.value = _state.value.copy(
            isCheckoutSheetVisible = true,
            selectedCountry = null,
            paymentProviders = null,
            checkoutBusy = false,
            checkoutError = null,
        )
        if (autoCountry != null) {
            // Авто-пикер: сразу грузим провайдеров.
            selectCheckoutCountry(autoCountry)
        }
    }

    fun closeCheckoutSheet() {
        // Payment fields and the poll job are left alone, so a payment already created keeps being
        // polled.
        _state.value = _state.value.copy(
            isCheckoutSheetVisible = false,
            selectedCountry = null,
            showCountryList = false,
            paymentProviders = null,
            checkoutError = null,
        )
    }

    /** Кнопка назад из списка провайдеров к списку стран. */
    fun backToCountryList() {
        // Clearing the country returns to country selection; providers load again on the next
        // pick.
        _state.value = _state.value.copy(selectedCountry = null, paymentProviders = null)
    }

    /** Выбрана страна — грузим список провайдеров с учётом валюты аддона. */
    fun selectCheckoutCountry(country: PaymentCountry) {
        // Providers are requested for the add-on currency, falling back to "RUB" before the panel
        // has loaded.
        val currency = _state.value.info?.addon?.currency ?: "RUB"
        // showCountryList is true while the request is in flight, and both outcomes set it back to
        // false.
        _state.value = _state.value.copy(
            selectedCountry = country,
            paymentProviders = null,
            showCountryList = true,
            checkoutError = null,
        )
        viewModelScope.launch {
            runCatching { api.listPaymentProviders(country.code, currency = currency) }
                .onSuccess { response ->
                    val enabled = response.data.orEmpty()
                        .map { it.provider }
                        .filterNot { it == "payhot_applepay" }
                    // A missing provider list ends as an empty list, not null.
                    _state.value = _state.value.copy(paymentProviders = enabled, showCountryList = false)
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        checkoutError = it.userMessage("Не удалось загрузить способы оплаты. Попробуйте позже."),
                        paymentProviders = null,
                        showCountryList = false,
                    )
                }
        }
    }

    fun startCheckout(provider: String, phone: String? = null) {
        val current = _state.value
        // A second call while a payment is being created returns without sending another request.
        if (current.checkoutBusy) return
        _state.value = current.copy(checkoutBusy = true, checkoutError = null)
        viewModelScope.launch {
            runCatching {
                // The request uses the snapshot taken before launch: with a pack it sends
                // devicePackId and null devices, without one it sends count and a null pack id.
                api.createPayment(
                    CreatePaymentBody(
                        kind = "DEVICES",
                        provider = provider,
                        devices = if (current.packId != null) null else current.count,
                        months = current.months,
                        devicePackId = current.packId,
                        phone = phone,
                    ),
                )
            }.onSuccess { response ->
                val data = response.data
                // Both the success flag and data are required; anything else goes to the error
                // path.
                if (response.success && data != null) {
                    // The sheet closes, and paymentResult is cleared so an earlier outcome is not
                    // shown over the new payment.
                    _state.value = _state.value.copy(
                        isCheckoutSheetVisible = false,
                        checkoutBusy = false,
                        paymentUrl = data.paymentUrl,
                        paymentId = data.paymentId,
                        paymentResult = null,
                    )
                    pollStatus(data.paymentId)
                } else {
                    failCheckout(response.error.userFacingOr("Не удалось создать платёж"))
                }
            }.onFailure {
                failCheckout(it.userMessage("Не удалось создать платёж. Попробуйте позже."))
            }
        }
    }

    /**
     * Sheet visibility is not changed, so an open sheet stays open with the error and the user can
     * retry.
     */
    private fun failCheckout(message: String) {
        _state.value = _state.value.copy(checkoutBusy = false, checkoutError = message)
    }

    private fun pollStatus(paymentId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // Polls every 4 seconds up to 90 times, about six minutes. Other statuses and failed
            // status calls (null) continue the loop; without a final status the loop ends with
            // state unchanged.
            repeat(90) {
                delay(4_000)
                val status = runCatching { api.getPaymentStatus(paymentId).data?.status }.getOrNull()
                when (status) {
                    "SUCCESS" -> {
                        val current = _state.value
                        // The panel is reloaded to get the real limit; if that fails, the old info
                        // is kept.
                        val fresh = runCatching { api.getDevices().data }.getOrNull()
                        // Fallback limit is the current limit (3 if unknown) plus count for a new
                        // add-on, or plus 0 for a pack extension; for example, 3 + 2 = 5.
                        val newLimit = fresh?.limit
                            ?: ((current.info?.limit ?: 3) + if (current.packId == null) current.count else 0)
                        _state.value = _state.value.copy(
                            paymentUrl = null,
                            paymentResult = PaymentResult.SUCCESS,
                            purchased = PurchasedInfo.Devices(
                                count = current.count,
                                months = current.months,
                                newLimit = newLimit,
                                extended = current.packId != null,
                            ),
                            info = fresh ?: current.info,
                        )
                        // Leaving the coroutine stops polling once a final status is seen.
                        return@launch
                    }
                    "FAILED", "REFUNDED" -> {
                        // FAILED and REFUNDED are both shown as a failed payment.
                        _state.value = _state.value.copy(paymentUrl = null, paymentResult = PaymentResult.FAILED)
                        return@launch
                    }
                }
            }
        }
    }

    fun dismissPayment() {
        // Stops polling and hides the payment page, but keeps any paymentResult already set.
        pollJob?.cancel()
        _state.value = _state.value.copy(paymentUrl = null, paymentId = null)
    }

    fun clearResult() {
        // Resets every payment field, returning the screen to the purchase form.
        _state.value = _state.value.copy(paymentUrl = null, paymentId = null, paymentResult = null, purchased = null)
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }
}

/** Цена одного слота за месяц. */
val DeviceAddonUi.price: Double get() = info?.addon?.pricePerMonth ?: 0.0

/**
 * Total is count × months × monthly price; for example, 2 slots × 3 months × 150.0 = 900.0, and it
 * is 0.0 while addon is missing.
 */
val DeviceAddonUi.total: Double get() = count * months * price
