/*
 * Backs the profile screen by keeping one ProfileUiState in a StateFlow and replacing it with
 * copy() as each ClientApi call starts and finishes. load() fetches the user, the free plan size,
 * the unread news count and the referral balance. It runs at construction, whenever TokenStore's
 * authorized flow later turns true, and after a successful promo or voucher activation. Device
 * listing and unbinding, promo codes, vouchers and logout run in viewModelScope and report through
 * their own busy, error and success fields, so feedback from one flow does not clear another's.
 * Network failures are caught with runCatching and turned into message text instead of being
 * thrown.
 */
package com.torvaren.client.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.domain.models.User
import com.torvaren.client.core.network.ActivatePromoBody
import com.torvaren.client.core.network.ApiResponse
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.DeviceState
import com.torvaren.client.core.network.LogoutBody
import com.torvaren.client.core.network.RedeemVoucherBody
import com.torvaren.client.core.network.ReferralOverviewFull
import com.torvaren.client.core.network.UnreadCountResult
import com.torvaren.client.core.network.isUserFacingText
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.core.network.userMessage
import com.torvaren.client.core.storage.AvatarStore
import com.torvaren.client.core.storage.DeviceFingerprintProvider
import com.torvaren.client.core.storage.TokenStore
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val api: ClientApi,
    private val tokenStore: TokenStore,
    private val fingerprintProvider: DeviceFingerprintProvider,
    private val avatarStore: AvatarStore,
) : ViewModel() {

    /**
     * Every update reads the current value and writes back a copy, so any field not named in
     * copy() keeps its previous value.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state

    /**
     * load() starts before the collectors, so the first fetch does not wait for AvatarStore or
     * TokenStore to emit.
     */
    init {
        load()
        viewModelScope.launch {
            avatarStore.selectedIndex.collect { idx ->
                _state.value = _state.value.copy(avatarIndex = idx)
            }
        }
        viewModelScope.launch {
            // drop(1) skips the value a StateFlow replays on collection, so only later changes are
            // seen. For example, false then true after sign-in triggers a reload, while true then
            // false does nothing here.
            tokenStore.authorized.drop(1).collect { isAuthorized ->
                if (isAuthorized) load()
            }
        }
    }

    fun selectAvatar(index: Int?) {
        // The new index reaches the state only through the selectedIndex collector in init.
        viewModelScope.launch { avatarStore.select(index) }
    }

    fun loadDevices() {
        viewModelScope.launch {
            // Clears any earlier refresh error; devicesLoading stays true until applyDevices or
            // the failure branch resets it.
            _state.value = _state.value.copy(devicesLoading = true, devicesRefreshError = null)
            runCatching { api.getDevices() }
                .onSuccess { applyDevices(it.data) }
                .onFailure {
                    _state.value = _state.value.copy(
                        devicesLoading = false,
                        devicesRefreshError = "Не удалось загрузить список устройств",
                    )
                }
        }
    }

    /**
     * A response without data falls back to an empty list, a limit of 3 and not over the limit,
     * while deviceInfo keeps the null.
     */
    private fun applyDevices(deviceState: DeviceState?) {
        _state.value = _state.value.copy(
            devices = deviceState?.devices ?: emptyList(),
            deviceLimit = deviceState?.limit ?: 3,
            devicesOverLimit = deviceState?.overLimit ?: false,
            devicesLoading = false,
            deviceInfo = deviceState,
        )
    }

    fun logoutDevice(deviceId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(devicesLoading = true, devicesRefreshError = null)
            // The delete response carries the updated device state, which is applied exactly like
            // a fresh list.
            runCatching { api.deleteDevice(deviceId) }
                .onSuccess { applyDevices(it.data) }
                .onFailure {
                    _state.value = _state.value.copy(
                        devicesLoading = false,
                        devicesRefreshError = "Не удалось отвязать устройство",
                    )
                }
        }
    }

    private fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // Authorization is read once per load, when the coroutine starts.
            val authorized = tokenStore.authorized.value

            // The free plan is fetched alongside getMe; any failure or missing field leaves
            // freeTrafficGb null.
            val freeGbDeferred: Deferred<Int?> = async {
                runCatching { api.getFreePlan() }.getOrNull()?.data?.gbPerMonth
            }
            val userDeferred: Deferred<Result<ApiResponse<User>>> = async { runCatching { api.getMe() } }
            val unreadDeferred: Deferred<Result<ApiResponse<UnreadCountResult>>?> = async {
                if (!authorized) {
                    null
                } else {
                    runCatching { api.getUnreadCount() }
                }
            }
            val referralsDeferred: Deferred<Result<ApiResponse<ReferralOverviewFull>>?> = async {
                if (!authorized) {
                    null
                } else {
                    runCatching { api.getReferralOverview() }
                }
            }

            val freeGb = freeGbDeferred.await()
            val me = userDeferred.await()
            // Only a successful call that also carries user data takes this branch; a failure or a
            // null data field falls through to run.
            me.getOrNull()?.data?.let { user ->
                val unread = runCatching { api.getUnreadCount() }.getOrNull()?.data?.count ?: 0
                val balance = runCatching { api.getReferralOverview() }.getOrNull()?.data?.stats?.balance
                _state.value = _state.value.copy(
                    loading = false,
                    user = user,
                    error = null,
                    freeTrafficGb = freeGb,
                    unreadNews = unread,
                    referralBalance = balance,
                )
            } ?: run {
                // This is null when the call succeeded but returned no user, so is401 is false and
                // error also ends up null.
                val err = me.exceptionOrNull()
                // An unauthorized response is not shown as an error
                val is401 = err?.message?.let { it.contains(" 401") || it.contains("Unauthorized", true) } == true
                _state.value = _state.value.copy(
                    loading = false,
                    freeTrafficGb = freeGb,
                    user = null,
                    error = if (is401) null else err?.userMessage(),
                    unreadNews = 0,
                    referralBalance = null,
                )
            }
        }
    }

    fun applyPromo(code: String) {
        // Input " ab " becomes "AB", which has length 2 and is rejected locally without a request.
        val trimmed = code.trim().uppercase()
        if (trimmed.length < 3) {
            _state.value = _state.value.copy(promoError = "Код должен быть не короче 3 символов")
            return
        }
        viewModelScope.launch {
            // Shares the loading flag with load(), which the reload below sets again.
            _state.value = _state.value.copy(loading = true, promoError = null, promoSuccess = null)
            val fingerprint = fingerprintProvider.getFingerprint()
            runCatching { api.activatePromo(ActivatePromoBody(code = trimmed, deviceFingerprint = fingerprint)) }
                .onSuccess { res ->
                    val activation = res.data
                    // The server's success flag and the activation data must both be present;
                    // otherwise the server error text is used if it is user-facing.
                    if (res.success && activation != null) {
                        _state.value = _state.value.copy(
                            loading = false,
                            promoSuccess = "Активирован пробный период на ${activation.durationDays} дней",
                        )
                        // Reloads so the profile reflects the new trial.
                        load()
                    } else {
                        _state.value = _state.value.copy(
                            loading = false,
                            promoError = res.error.userFacingOr("Кажется, такого промокода нет"),
                        )
                    }
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        promoError = friendlyPromoError(e),
                    )
                }
        }
    }

    /**
     * For HTTP errors this first reads the "error" field of a JSON error body. Unparsable or
     * non-object bodies give null because runCatching swallows the failure.
     */
    private fun friendlyPromoError(e: Throwable): String {
        val server = if (e is HttpException) {
            runCatching {
                val body = e.response()?.errorBody()?.string()
                val element = body?.let { Json.parseToJsonElement(it) }
                (element as? JsonObject)?.get("error")?.let {
                    (it as? JsonPrimitive)?.content
                }
            }.getOrNull()
        } else null
        // Server text that passes isUserFacingText wins over the status-code messages below.
        if (e is HttpException && server.isUserFacingText()) return server ?: ""
        return when (e) {
            is HttpException -> when (e.code()) {
                404 -> "Кажется, такого промокода нет"
                409 -> "Промокод уже был использован на этом устройстве"
                410 -> "Срок действия промокода истёк"
                else -> "Не удалось активировать промокод"
            }
            is IOException -> "Не получилось подключиться. Проверьте интернет и попробуйте позже."
            else -> e.message.userFacingOr("Не удалось активировать промокод")
        }
    }

    fun redeemVoucher(code: String) {
        // Removes whitespace anywhere, so "AB CD 12" becomes "ABCD12". Unlike promo codes, there
        // is no case change and no length check.
        val cleaned = code.filterNot { it.isWhitespace() }
        // Empty input is ignored silently. The voucherBusy guard stops a second request while one
        // is still in flight.
        if (cleaned.isEmpty() || _state.value.voucherBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(voucherBusy = true, voucherError = null, voucherSuccess = null)
            runCatching { api.redeemVoucher(RedeemVoucherBody(code = cleaned)) }
                .onSuccess { res ->
                    val data = res.data
                    // endDate goes through formatEndDate; when it is missing, the generic
                    // activation text is shown.
                    val end = data?.endDate?.let { formatEndDate(it) }
                    _state.value = _state.value.copy(
                        voucherBusy = false,
                        voucherSuccess = end?.let { "Подписка активна до $it" } ?: "Ваучер активирован",
                    )
                    // Reloads so the profile reflects the new subscription.
                    load()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(voucherBusy = false, voucherError = e.userMessage())
                }
        }
    }

    fun clearVoucherFeedback() {
        _state.value = _state.value.copy(voucherError = null, voucherSuccess = null)
    }

    /**
     * Lets the UI post its own voucher message, dropping any success text so both are not shown
     * together.
     */
    fun setVoucherError(message: String) {
        _state.value = _state.value.copy(voucherError = message, voucherSuccess = null)
    }

    fun clearPromoFeedback() {
        _state.value = _state.value.copy(promoError = null, promoSuccess = null)
    }

    /**
     * Same as setVoucherError, but for the promo fields.
     */
    fun setPromoError(message: String) {
        _state.value = _state.value.copy(promoError = message, promoSuccess = null)
    }

    fun logout() {
        viewModelScope.launch {
            // The server logout is attempted only when a refresh token exists, and its failure is
            // ignored. Local tokens are cleared and loggedOut is set in every case.
            val refresh = tokenStore.refreshToken()
            if (refresh != null) {
                runCatching { api.logout(LogoutBody(refreshToken = refresh)) }
            }
            tokenStore.clear()
            _state.value = _state.value.copy(loggedOut = true)
        }
    }
}

/** "2025-03-01T…" → "01.03.2025"; text that is no ISO date is shown as it came. */
fun formatEndDate(iso: String): String =
    runCatching { LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault(iso)
