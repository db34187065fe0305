/*
 * Drives the purchase screen for subscriptions and traffic packages: it loads plans, packages,
 * payment providers and the optional profile, then keeps every user choice in one immutable BuyUi
 * snapshot exposed as a StateFlow. Each public method copies the current snapshot with new fields,
 * and network work runs in viewModelScope and writes its result back the same way. Checkout runs
 * in a fixed order: open the sheet, pick a country (which re-resolves the plan and loads
 * providers), pick a provider, then startCheckout creates the payment and pollStatus watches it
 * until success, failure or timeout. Promo checks, device add-ons and gift recipients are folded
 * into the payment body at checkout time.
 */
package com.torvaren.client.feature.subscription

import android.content.Context
import android.telephony.TelephonyManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.domain.models.Plan
import com.torvaren.client.core.network.CheckDiscountBody
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.CreatePaymentBody
import com.torvaren.client.core.network.TabsVisibility
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.core.network.userMessage
import com.torvaren.client.core.storage.TokenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The context is read only while the object is built, to work out the SIM country; it is not kept
 * in a field.
 */
@HiltViewModel
class BuyViewModel @Inject constructor(
    internal val api: ClientApi,
    tokenStore: TokenStore,
    @ApplicationContext context: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(BuyUi())
    val state: StateFlow<BuyUi> = _state.asStateFlow()

    /**
     * Holds the status poll or the simulated success, so that starting either one cancels the
     * other and only one job ever writes a payment result.
     */
    private var pollJob: Job? = null

    val isAuthorized: StateFlow<Boolean> = tokenStore.authorized

    /** Which purchase tabs the server offers (plans, whitelist gigabytes, free); all show until it answers. */
    val tabs = MutableStateFlow(TabsVisibility()).also { f ->
        viewModelScope.launch { runCatching { api.getTabsVisibility().data }.getOrNull()?.let { f.value = it } }
    }

    /**
     * Any exception from the telephony lookup becomes null, and a SIM code is kept only when
     * paymentCountryByCode accepts it; for example "ru" becomes "RU" and is kept only if that
     * lookup returns a country.
     */
    private val simCountry: String? = runCatching {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        tm?.simCountryIso?.uppercase()?.takeIf { paymentCountryByCode(it) != null }
    }.getOrNull()

    /** Default payment country: the SIM's country wins over the profile value. */
    private fun defaultCountry(profileCode: String?): String? = simCountry ?: profileCode

    /**
     * Loading starts as soon as the view model is created, so the screen never needs to trigger
     * the first load.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, errorMessage = null)
            // Only the plan request can fail the whole refresh: inside coroutineScope its
            // exception cancels the sibling requests and reaches onFailure, while the other three
            // requests turn their own failures into null.
            runCatching {
                coroutineScope {
                    val plansD = async { api.getPlans() }
                    val gbsD = async { runCatching { api.getGigabytePackages() }.getOrNull() }
                    val provD = async { runCatching { api.listPaymentProviders() }.getOrNull() }
                    // The profile is optional
                    val meD = async { runCatching { api.getMe() }.getOrNull() }
                    // The order here must match the destructuring in onSuccess below, because the
                    // four results are unpacked by position.
                    RefreshData(plansD.await(), gbsD.await(), provD.await(), meD.await())
                }
            }.onSuccess { (plansRes, gbsRes, provsRes, meRes) ->
                val allPlans = plansRes.data.orEmpty()
                val userCountry = meRes?.data?.countryCode
                // Plan for the buyer's default country
                val plan = planFor(allPlans, defaultCountry(userCountry))
                // Matches the plan type without regard to case, and a missing pricePerGb counts as
                // 0, so only a priced plan qualifies; if several qualify, the last one wins, and
                // its price is used as the per-GB price.
                val wlPlan = allPlans.lastOrNull { it.planType.equals("WHITELIST", true) && (it.pricePerGb ?: 0.0) > 0.0 }

                // Tiers are sorted by ascending months, so lastOrNull below preselects the longest
                // term.
                val tiers = (plan?.tiers ?: emptyList()).sortedBy { it.months }
                val packages = gbsRes?.data.orEmpty()
                val providers = provsRes?.data.orEmpty().map { it.provider }.filter { shownOnAndroid(it) }
                // Only plan and package errors reach errorMessage; provider and profile failures
                // leave their lists empty or the country null without showing a message.
                _state.value = _state.value.copy(
                    plan = plan,
                    allPlans = allPlans,
                    tiers = tiers,
                    gbPackages = packages,
                    perGbRate = wlPlan?.pricePerGb,
                    availableProviders = providers,
                    selectedProvider = providers.firstOrNull(),
                    userCountryCode = userCountry,
                    selectedTierMonths = tiers.lastOrNull()?.months,
                    selectedGbPackageId = packages.firstOrNull()?.id,
                    loading = false,
                    errorMessage = plansRes.error ?: gbsRes?.error,
                )
            }.onFailure { e ->
                _state.value = _state.value.copy(loading = false, errorMessage = e.userMessage())
            }
        }
    }

    /** Reloads device info and prefills extraDevices; guests get no device info. */
    fun refreshDevices() {
        // Guests get no network call; any earlier device info is dropped.
        if (!isAuthorized.value) {
            _state.value = _state.value.copy(deviceInfo = null)
            return
        }
        viewModelScope.launch {
            // A thrown error or a response without data leaves the state untouched.
            val resp = runCatching { api.getDevices() }.getOrNull()?.data ?: return@launch
            val cur = _state.value
            val max = resp.addon?.maxWithSubscription ?: 0
            // Once the user has moved the counter, their value wins over the server's prefill;
            // either way the value is clamped to the add-on maximum, so a prefill of 5 with a
            // maximum of 2 becomes 2.
            val extras = if (cur.extraDevicesTouched) cur.extraDevices
                         else (resp.addon?.subscriptionDevices ?: 0)
            _state.value = cur.copy(deviceInfo = resp, extraDevices = extras.coerceIn(0, max))
        }
    }

    /**
     * With no device info loaded the maximum is 0, so any value becomes 0; setting the touched
     * flag stops later refreshDevices calls from overwriting the choice.
     */
    fun setExtraDevices(value: Int) {
        val max = _state.value.deviceInfo?.addon?.maxWithSubscription ?: 0
        _state.value = _state.value.copy(
            extraDevices = value.coerceIn(0, max),
            extraDevicesTouched = true,
        )
    }

    // ── Checkout sheet (country → provider) ───────────────────────────────────

    /** Open the sheet: jump straight to providers when the default country is known, else show the list. */
    fun openCheckoutSheet() {
        // Gift input, busy flag and errors are reset on every open, so a previous attempt never
        // leaks into the new one.
        val stored = defaultCountry(_state.value.userCountryCode)
        val known = paymentCountryByCode(stored)
        _state.value = _state.value.copy(
            checkoutSheetOpen = true,
            checkoutCountry = null,
            countryProviders = null,
            errorMessage = null,
            giftEnabled = false,
            giftTo = "",
            checkoutError = null,
            checkoutBusy = false,
        )
        // This runs after the reset above, so selectCheckoutCountry starts from the cleared sheet
        // state.
        if (known != null) selectCheckoutCountry(known)
    }

    fun closeCheckoutSheet() {
        _state.value = _state.value.copy(
            checkoutSheetOpen = false,
            checkoutCountry = null,
            providersLoading = false,
            countryProviders = null,
            checkoutError = null,
        )
    }

    /**
     * Returning to the country list drops the loaded providers, so picking a country again always
     * reloads them.
     */
    fun backToCountryList() {
        _state.value = _state.value.copy(checkoutCountry = null, countryProviders = null)
    }

    /**
     * Pick a country: re-resolve the plan + its currency for that country,
     * and load the provider list for it.
     */
    fun selectCheckoutCountry(country: PaymentCountry) {
        val cur = _state.value
        // Re-resolve the plan for the chosen country so the price/currency match it.
        val plan = planFor(cur.allPlans, country.code) ?: cur.plan
        val tiers = (plan?.tiers ?: emptyList()).sortedBy { it.months }
        // The chosen term is kept if the new plan offers it, otherwise the longest term is used;
        // for example a choice of 6 months with new tiers of 1, 3 and 12 becomes 12.
        val keepMonths = cur.selectedTierMonths?.takeIf { m -> tiers.any { it.months == m } }
            ?: tiers.lastOrNull()?.months

        // Providers are queried in the plan's currency only on the subscription tab; the gigabytes
        // tab and a plan without a currency both fall back to "RUB".
        val currency = if (cur.tab == BuyTab.SUBSCRIPTION) plan?.currency ?: "RUB" else "RUB"
        _state.value = cur.copy(
            plan = plan,
            tiers = tiers,
            selectedTierMonths = keepMonths,
            checkoutCountry = country,
            providersLoading = true,
            countryProviders = null,
        )

        // The result is copied onto the state as it is when the response arrives, not onto cur,
        // so changes made during the request are kept; a failure is shown inside the sheet.
        viewModelScope.launch {
            runCatching { api.listPaymentProviders(country.code, currency = currency) }
                .onSuccess { resp ->
                    val provs = resp.data.orEmpty().map { it.provider }.filter { shownOnAndroid(it) }
                    _state.value = _state.value.copy(
                        selectedProvider = provs.firstOrNull(),
                        providersLoading = false,
                        countryProviders = provs,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        providersLoading = false,
                        countryProviders = null,
                        checkoutError = e.userMessage("Не удалось загрузить способы оплаты. Попробуйте позже."),
                    )
                }
        }
    }

    fun setTab(tab: BuyTab) {
        _state.value = _state.value.copy(tab = tab)
    }

    fun selectTier(months: Int) {
        _state.value = _state.value.copy(selectedTierMonths = months)
    }

    /**
     * A package and a custom amount are never both active: choosing a package resets customGb to
     * 0.
     */
    fun selectGbPackage(id: String) {
        _state.value = _state.value.copy(selectedGbPackageId = id, customGb = 0)
    }

    fun setCustomGb(gb: Int) {
        // Choosing a custom amount clears the package, and the amount is clamped to 1–500, so 0
        // becomes 1 and 900 becomes 500.
        _state.value = _state.value.copy(selectedGbPackageId = null, customGb = gb.coerceIn(1, 500))
    }

    // ── Gift toggle ───────────────────────────────────────────────────────────

    fun setGiftEnabled(enabled: Boolean) {
        // Any edit to the gift fields clears the error from the last checkout attempt.
        _state.value = _state.value.copy(giftEnabled = enabled, checkoutError = null)
    }

    fun setGiftTo(value: String) {
        _state.value = _state.value.copy(giftTo = value, checkoutError = null)
    }

    // ── Promo ─────────────────────────────────────────────────────────────────

    fun setPromoInput(value: String) {
        // Input is cut to 40 characters before filtering, so the result can be shorter; any edit
        // also drops the applied promo, so a code that was checked earlier is never sent after it
        // has been changed.
        val cleaned = value.take(40).uppercase().filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        _state.value = _state.value.copy(
            promoInput = cleaned,
            promoCode = null,
            appliedPromoPct = 0,
            tierDiscountMap = null,
            promoError = null,
        )
    }

    fun clearPromo() {
        _state.value = _state.value.copy(
            promoInput = "",
            promoCode = null,
            appliedPromoPct = 0,
            tierDiscountMap = null,
            promoError = null,
        )
    }

    fun checkPromo() {
        val code = _state.value.promoInput.trim()
        // The length check runs before the in-flight guard, so a short code shows the error even
        // while a check is running.
        if (code.length < 3) {
            _state.value = _state.value.copy(promoError = "Код должен быть не короче 3 символов")
            return
        }
        // Only one promo check runs at a time; taps while one is running are ignored.
        if (_state.value.promoChecking) return
        _state.value = _state.value.copy(promoChecking = true, promoError = null)
        viewModelScope.launch {
            runCatching { api.checkDiscount(CheckDiscountBody(code)) }
                .onSuccess { resp ->
                    // An edit while the check ran cleared the code; the answer for the old one is dropped.
                    if (_state.value.promoInput.trim() != code) {
                        _state.value = _state.value.copy(promoChecking = false)
                        return@onSuccess
                    }
                    val data = resp.data
                    // A discount is applied only when the success flag is set and data is present;
                    // the code stored is the one the server returned, not the raw input.
                    if (resp.success && data != null) {
                        // Tier keys arrive as strings and keys that are not integers are dropped;
                        // for example {"3": 10, "x": 5} becomes {3=10}, and an empty result
                        // becomes null.
                        val tmap = data.tierDiscounts?.mapNotNull { (k, v) ->
                            k.toIntOrNull()?.let { it to v }
                        }?.toMap()?.takeIf { it.isNotEmpty() }
                        _state.value = _state.value.copy(
                            promoChecking = false,
                            promoCode = data.code,
                            appliedPromoPct = data.discountPercent,
                            tierDiscountMap = tmap,
                            promoError = null,
                        )
                    } else {
                        _state.value = _state.value.copy(
                            promoChecking = false,
                            promoCode = null,
                            appliedPromoPct = 0,
                            tierDiscountMap = null,
                            promoError = resp.error.userFacingOr("Такого промокода нет"),
                        )
                    }
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        promoChecking = false,
                        promoCode = null,
                        appliedPromoPct = 0,
                        tierDiscountMap = null,
                        promoError = e.userMessage(),
                    )
                }
        }
    }

    // ── Checkout ──────────────────────────────────────────────────────────────

    fun selectProvider(provider: String) {
        _state.value = _state.value.copy(selectedProvider = provider)
    }

    /** Creates the payment and starts polling its status. */
    fun startCheckout(
        explicitProvider: String? = null,
        phone: String? = null,
    ) {
        val cur = _state.value
        // Stops a second payment from being created while one request is in flight.
        if (cur.checkoutBusy) return

        // The explicit argument wins, then the selected provider, then the first provider from the
        // initial load.
        val provider = explicitProvider ?: cur.selectedProvider ?: cur.availableProviders.firstOrNull()
        if (provider == null) {
            _state.value = cur.copy(
                errorMessage = "Способ оплаты не подключён. Обратитесь в поддержку.",
            )
            return
        }

        // A recipient is used only when gifting is on; it is trimmed and checked before any
        // request, and a problem is shown inside the sheet.
        val giftTarget = if (cur.giftEnabled) cur.giftTo.trim() else null
        if (giftTarget != null) {
            val err = giftRecipientProblem(giftTarget)
            if (err != null) {
                _state.value = cur.copy(checkoutError = err)
                return
            }
        }

        // The busy flag is set before the request starts, so the guard above blocks repeat taps at
        // once.
        _state.value = cur.copy(
            selectedProvider = provider,
            checkoutError = null,
            checkoutBusy = true,
        )

        // The code is sent only while the state reports a positive active discount.
        val promoOut = cur.promoCode
            ?.takeIf { cur.activePromoPercent > 0 }

        val body: CreatePaymentBody = when (cur.tab) {
            BuyTab.SUBSCRIPTION -> CreatePaymentBody(
                kind = "SUBSCRIPTION",
                promoCode = promoOut,
                planId = cur.plan?.id,
                tierMonths = cur.selectedTierMonths,
                provider = provider,
                giftTo = giftTarget,
                devices = cur.chargedDevices.takeIf { it > 0 },
                phone = phone,
            )
            BuyTab.GIGABYTES -> CreatePaymentBody(
                kind = "GIGABYTES",
                promoCode = promoOut,
                whitelistPackageId = cur.selectedGbPackageId,
                customGb = if (cur.selectedGbPackageId == null && cur.customGb > 0) cur.customGb else null,
                provider = provider,
                giftTo = giftTarget,
                phone = phone,
            )
        }

        viewModelScope.launch {
            runCatching { api.createPayment(body) }
                .onSuccess { resp ->
                    val data = resp.data
                    // On success the sheet closes, the URL and id are exposed, any old result is
                    // cleared, and the gift recipient is kept for the result screen before polling
                    // begins.
                    if (resp.success && data != null) {
                        // Hide the sheet and expose the payment URL
                        _state.value = _state.value.copy(
                            checkoutSheetOpen = false,
                            paymentUrl = data.paymentUrl,
                            activePaymentId = data.paymentId,
                            paymentResult = null,
                            paymentGiftTo = giftTarget,
                            checkoutBusy = false,
                        )
                        pollStatus(data.paymentId)
                    } else {
                        failCheckout(resp.error.userFacingOr("Не удалось создать платёж"))
                    }
                }
                .onFailure { e ->
                    failCheckout(e.userMessage("Не удалось создать платёж. Попробуйте позже."))
                }
        }
    }

    private fun failCheckout(msg: String) {
        // Inside the sheet while it is open, otherwise as a screen-level error.
        val cur = _state.value
        // The message goes where the user is looking: into the sheet while it is open, otherwise
        // to the screen.
        _state.value = if (cur.checkoutSheetOpen) cur.copy(checkoutBusy = false, checkoutError = msg)
        else cur.copy(checkoutBusy = false, errorMessage = msg)
    }

    private fun pollStatus(paymentId: String) {
        // Cancelling first means only the newest payment is ever polled.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            var attempts = 0
            // Each attempt waits 4 s before asking, so 90 attempts cover 360 s; failed requests
            // and unknown statuses count as attempts, and when the loop ends no result is set.
            while (attempts < 90) { // ~6 minutes
                delay(4_000)
                val status = runCatching { api.getPaymentStatus(paymentId) }.getOrNull()?.data?.status
                when (status) {
                    "SUCCESS" -> {
                        _state.value = _state.value.copy(
                            paymentResult = PaymentResult.SUCCESS,
                            paymentUrl = null,
                            purchased = buildPurchasedInfo(_state.value),
                        )
                        return@launch
                    }
                    "FAILED", "REFUNDED" -> {
                        _state.value = _state.value.copy(
                            paymentResult = PaymentResult.FAILED,
                            paymentUrl = null,
                        )
                        return@launch
                    }
                    else -> Unit // keep polling
                }
                attempts++
            }
        }
    }

    /**
     * Polling stops and the payment link is dropped, but any result already shown is kept.
     */
    fun dismissSheet() {
        pollJob?.cancel()
        _state.value = _state.value.copy(
            paymentUrl = null,
            activePaymentId = null,
        )
    }

    /**
     * Resets every result field so the next purchase starts with no earlier outcome.
     */
    fun clearResult() {
        _state.value = _state.value.copy(
            paymentResult = null,
            paymentUrl = null,
            activePaymentId = null,
            purchased = null,
            paymentGiftTo = null,
        )
    }

    fun clearError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    fun simulatePaymentSuccess() {
        // Shows the success result after a short delay without contacting the backend
        pollJob?.cancel()
        // Uses the same job slot as polling, so a poll still running cannot later overwrite this
        // success.
        pollJob = viewModelScope.launch {
            delay(600)
            _state.value = _state.value.copy(
                paymentResult = PaymentResult.SUCCESS,
                paymentUrl = null,
                purchased = buildPurchasedInfo(_state.value),
            )
        }
    }

    private fun buildPurchasedInfo(s: BuyUi): PurchasedInfo = when (s.tab) {
        BuyTab.SUBSCRIPTION -> {
            // A missing term counts as 1 month; the next billing date is today plus that many
            // months in dd.MM.yyyy form.
            val months = s.selectedTierMonths ?: 1
            val nextBill = LocalDate.now().plusMonths(months.toLong())
            val formatted = nextBill.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            val charged = s.chargedDevices
            // The limit is shown only when devices were charged: the base limit (3 when device
            // info lacks one) plus the charged count, so 2 charged on top of a base of 3 gives 5.
            val totalLimit = if (charged > 0)
                (s.deviceInfo?.baseLimit ?: 3) + charged
            else null
            PurchasedInfo.Subscription(
                tierMonths = months,
                expiresAt = formatted,
                trafficLabel = "∞ ГБ",
                giftTo = s.paymentGiftTo,
                devices = totalLimit,
            )
        }
        BuyTab.GIGABYTES -> {
            // A selected package gives its sizeGb, or 0 if the id is no longer in the list;
            // otherwise the custom amount is used.
            val gb = if (s.selectedGbPackageId != null)
                s.gbPackages.firstOrNull { it.id == s.selectedGbPackageId }?.sizeGb ?: 0
            else
                s.customGb
            PurchasedInfo.Gigabytes(addedGb = gb, giftTo = s.paymentGiftTo)
        }
    }

    override fun onCleared() {
        // Cancelling here is explicit; viewModelScope is cancelled at the same point by the
        // framework anyway.
        pollJob?.cancel()
        super.onCleared()
    }

    companion object {
        const val DEBUG_URL = "about:blank"
    }
}

/** Plan sold in a country: one listing it, else one for every country, else the first; whitelist plans are sold as gigabytes. */
fun planFor(plans: List<Plan>, country: String?): Plan? {
    val main = plans.filter { it.isActive && !it.planType.equals("WHITELIST", true) }
    return main.firstOrNull { p -> p.countries.any { it.countryCode.equals(country, true) } }
        ?: main.firstOrNull { it.countries.isEmpty() } ?: main.firstOrNull()
}

/** Apple Pay cannot be paid from Android. */
fun shownOnAndroid(provider: String): Boolean = provider != "payhot_applepay"

/** Null when the gift recipient (e-mail or account id) is well formed, else the text shown in the sheet. */
fun giftRecipientProblem(target: String): String? = when {
    target.isEmpty() -> "Укажите email или ID получателя"
    '@' in target -> if (Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(target)) null else "Проверьте email получателя"
    target.all { it.isLetterOrDigit() || it == '-' || it == '_' } -> null
    else -> "Проверьте ID получателя"
}
