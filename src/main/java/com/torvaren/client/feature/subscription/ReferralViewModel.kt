/*
 * Holds the state of the referral screen as one StateFlow of ReferralUi, which every method
 * replaces with a copy, and sends one-shot payout events on a separate SharedFlow. refresh loads
 * the overview and the withdrawals in parallel. It stores the newest payout as a baseline on the
 * first successful run, and later runs emit events and notifications for payouts above that
 * baseline. Actions that change data call the API and, on success, set a flash text and call
 * refresh. Failures go into error, which stays until clearFlash or the start of the next refresh.
 */
package com.torvaren.client.feature.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.ConvertToDaysBody
import com.torvaren.client.core.network.CreateReferralCodeBody
import com.torvaren.client.core.network.CreateWithdrawalBody
import com.torvaren.client.core.network.PayoutItem
import com.torvaren.client.core.network.ReferralOverviewFull
import com.torvaren.client.core.network.ReferralStats
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.core.network.userMessage
import java.time.OffsetDateTime
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ReferralViewModel @Inject constructor(
    private val api: ClientApi,
    private val notifier: ReferralNotifier,
) : ViewModel() {

    private val _state = MutableStateFlow(ReferralUi())
    val state: StateFlow<ReferralUi> = _state.asStateFlow()

    /**
     * replay = 0 means a collector that subscribes later gets no past events. The buffer of 8 with
     * DROP_OLDEST lets tryEmit return without suspending; if collectors fall behind, the oldest
     * queued events are dropped.
     */
    private val _events = MutableSharedFlow<ReferralEvent>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<ReferralEvent> = _events.asSharedFlow()

    /** id последней уже показанной выплаты — для detect новых при refresh. */
    private var lastSeenPayoutId: String? = null

    init {
        // Loading starts as soon as the ViewModel is created, so the first successful refresh is
        // what sets the payout baseline.
        refresh()
    }

    /** Полный refresh: 2 параллельных запроса (overview + withdrawals). */
    fun refresh() {
        viewModelScope.launch {
            // The previous error is cleared at the start of every refresh, so an old message does
            // not outlive a new attempt.
            _state.value = _state.value.copy(isRefreshing = true, error = null)
            runCatching {
                // Both requests run inside coroutineScope, so if either one throws, the other is
                // cancelled and the exception reaches runCatching as a single failure.
                coroutineScope {
                    val overviewDeferred = async { api.getReferralOverview() }
                    val withdrawalsDeferred = async { api.listWithdrawals() }
                    Pair(overviewDeferred.await(), withdrawalsDeferred.await())
                }
            }.onSuccess { (overviewResp, withdrawalsResp) ->
                val data = overviewResp.data ?: fallbackOverview()
                val withdrawals = withdrawalsResp.data.orEmpty()

                // Если ещё не было warmup refresh — просто сохраняем текущий верх feed как lastSeen
                if (lastSeenPayoutId == null) {
                    // The baseline is set only once, on the first successful refresh ("" for an
                    // empty feed, so every later payout is new). Later refreshes go through
                    // emitNewPayoutEvents to find payouts newer than it.
                    lastSeenPayoutId = data.recentPayouts.firstOrNull()?.id ?: ""
                }
                // On the first run the baseline equals the top of the feed, so takeWhile finds
                // nothing and no events are sent for payouts that already existed.
                emitNewPayoutEvents(data.recentPayouts)

                _state.value = _state.value.copy(
                    stats = data.stats,
                    codes = data.codes,
                    program = data.program,
                    feed = data.recentPayouts,
                    feedNextCursor = null,
                    leaderboard = data.leaderboard,
                    periodFeed = aggregatePeriod(data.recentPayouts, _state.value.period),
                    history = withdrawals,
                    isRefreshing = false,
                    error = if (overviewResp.success && withdrawalsResp.success) null
                            else overviewResp.error ?: withdrawalsResp.error,
                )
            }.onFailure {
                _state.value = _state.value.copy(isRefreshing = false, error = userMessage(it))
            }
        }
    }

    /** Подгрузка следующей страницы feed. */
    fun loadMoreFeed() {
        // The cursor is read before the coroutine starts, so the request uses the cursor as it was
        // when the call was made.
        val cursor = _state.value.feedNextCursor
        // feedLoading stops a second page load from starting while one is still in progress.
        if (_state.value.feedLoading) return
        viewModelScope.launch {
            _state.value = _state.value.copy(feedLoading = true)
            // Each page asks for at most 20 items.
            runCatching { api.getReferralFeed(cursor = cursor, limit = 20) }
                .onSuccess { resp ->
                    val page = resp.data
                    if (resp.success && page != null) {
                        // distinctBy keeps the first copy of each id, so overlap between the feed
                        // from refresh and a page is dropped: a feed of [a, b] plus a page of [b,
                        // c] gives [a, b, c]. periodFeed is not rebuilt here; that happens on
                        // setPeriod or refresh.
                        _state.value = _state.value.copy(
                            feed = (_state.value.feed + page.items).distinctBy { it.id },
                            feedNextCursor = page.nextCursor,
                            feedLoading = false,
                        )
                    } else {
                        // If the response has no error, error is set to null.
                        _state.value = _state.value.copy(feedLoading = false, error = resp.error?.let { userFacingOr(it) })
                    }
                }
                .onFailure { _state.value = _state.value.copy(feedLoading = false, error = userMessage(it)) }
        }
    }

    /**
     * Runs synchronously on the feed already in state, including any pages added by loadMoreFeed,
     * and makes no request.
     */
    fun setPeriod(period: ReferralPeriod) {
        _state.value = _state.value.copy(
            period = period,
            periodFeed = aggregatePeriod(_state.value.feed, period),
        )
    }

    fun expandCode(codeId: String) {
        // Tapping the expanded code again collapses it. Details are cleared before the request,
        // and an answer that comes once another code is expanded is dropped, so stale details
        // from another code never show under the new one.
        if (_state.value.expandedCodeId == codeId) {
            _state.value = _state.value.copy(expandedCodeId = null, codeDetails = null)
            return
        }
        _state.value = _state.value.copy(expandedCodeId = codeId, codeDetails = null)
        viewModelScope.launch {
            runCatching { api.getReferralCodeDetails(codeId) }
                .onSuccess { resp ->
                    if (_state.value.expandedCodeId != codeId) return@onSuccess
                    if (resp.success && resp.data != null) {
                        _state.value = _state.value.copy(codeDetails = resp.data)
                    } else {
                        _state.value = _state.value.copy(error = resp.error?.let { userFacingOr(it) })
                    }
                }
                .onFailure { _state.value = _state.value.copy(error = userMessage(it)) }
        }
    }

    /**
     * Blank strings are sent as null, so a custom code of "  " is treated the same as none.
     */
    fun createCode(customCode: String?, label: String?, durationDays: Int?) {
        viewModelScope.launch {
            runCatching {
                api.createReferralCode(
                    CreateReferralCodeBody(
                        customCode = customCode?.takeIf { it.isNotBlank() },
                        label = label?.takeIf { it.isNotBlank() },
                        durationDays = durationDays,
                    )
                )
            }
                .onSuccess { resp ->
                    if (resp.success) {
                        _state.value = _state.value.copy(flash = "Промокод создан")
                        // refresh does not touch flash, so the message stays until clearFlash.
                        refresh()
                    } else {
                        _state.value = _state.value.copy(error = userFacingOr(resp.error, "Не удалось создать код"))
                    }
                }
                .onFailure { _state.value = _state.value.copy(error = userMessage(it)) }
        }
    }

    fun deactivateCode(id: String) {
        val current = _state.value.codes
        // current is a snapshot taken before the removal. On failure the list is restored to this
        // snapshot, which overwrites any change to codes made in the meantime.
        _state.value = _state.value.copy(codes = current.filterNot { it.id == id })  // оптимистично
        viewModelScope.launch {
            runCatching { api.deactivateReferralCode(id) }
                .onSuccess {
                    if (it.success) refresh()
                    else _state.value = _state.value.copy(codes = current, error = userFacingOr(it.error, "Не удалось удалить промокод"))
                }
                .onFailure { _state.value = _state.value.copy(codes = current, error = userMessage(it)) }
        }
    }

    fun convertBalanceToDays(rubles: Double) {
        viewModelScope.launch {
            runCatching { api.convertReferralToDays(ConvertToDaysBody(rubles)) }
                .onSuccess { resp ->
                    val data = resp.data
                    if (resp.success && data != null) {
                        // The number of days comes from the server's response, not from the rubles
                        // that were sent.
                        _state.value = _state.value.copy(flash = "Зачислено ${data.days} дней подписки")
                        refresh()
                    } else {
                        _state.value = _state.value.copy(error = resp.error?.let { userFacingOr(it) })
                    }
                }
                .onFailure { _state.value = _state.value.copy(error = userMessage(it)) }
        }
    }

    fun requestWithdrawal(amount: Double, method: String, address: String, contact: String, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            runCatching {
                api.createWithdrawal(
                    CreateWithdrawalBody(amount, method, address, contact)
                )
            }.onSuccess { resp ->
                if (resp.success && resp.data != null) {
                    _state.value = _state.value.copy(flash = "Заявка отправлена")
                    refresh()
                    // refresh only launches a coroutine, so onSuccess runs before the reloaded
                    // data arrives.
                    onSuccess()
                } else {
                    _state.value = _state.value.copy(error = userFacingOr(resp.error, "Не удалось отправить"))
                }
            }.onFailure { _state.value = _state.value.copy(error = userMessage(it)) }
        }
    }

    fun cancelWithdrawal(id: String) {
        viewModelScope.launch {
            runCatching { api.cancelWithdrawal(id) }
                .onSuccess {
                    if (it.success) refresh()
                    else _state.value = _state.value.copy(error = userFacingOr(it.error, "Не удалось отменить заявку"))
                }
                .onFailure { _state.value = _state.value.copy(error = userMessage(it)) }
        }
    }

    /**
     * Clears both the flash and the error at once.
     */
    fun clearFlash() { _state.value = _state.value.copy(error = null, flash = null) }

    /** Эмитит события только для тех выплат, что пришли после lastSeenPayoutId. */
    private fun emitNewPayoutEvents(fresh: List<PayoutItem>) {
        // Does nothing until the first successful refresh has set a baseline.
        val seen = lastSeenPayoutId ?: return
        // fresh приходит от нового к старому. Берём всё, что до seen.
        val newOnes = fresh.takeWhile { it.id != seen }
        if (newOnes.isEmpty()) return
        // обновляем lastSeen
        lastSeenPayoutId = fresh.firstOrNull()?.id ?: seen

        viewModelScope.launch {
            // The list is reversed so events go out from oldest to newest.
            for (p in newOnes.reversed()) {
                val ev = if (p.type == "TIER_UP") {
                    // note вида "...: <from> → <to>"
                    val parts = p.note?.substringAfter(":", "")?.trim()?.split("→")?.map { it.trim() }
                    ReferralEvent.TierUp(
                        id = p.id,
                        createdAt = p.createdAt,
                        oldTier = parts?.getOrNull(0) ?: "BRONZE",
                        newTier = p.tierAt ?: parts?.getOrNull(1) ?: "SILVER",
                    )
                } else {
                    ReferralEvent.RewardReceived(
                        id = p.id,
                        createdAt = p.createdAt,
                        kind = p.type,
                        amount = p.amount,
                        days = p.days,
                        currency = p.currency,
                        from = p.from,
                        note = p.note,
                    )
                }
                _events.tryEmit(ev)
                // An exception from the notifier is swallowed, so the remaining events are still
                // emitted.
                runCatching { notifier.notify(ev) }
            }
        }
    }

    /** Агрегация feed по выбранному периоду. Если период = ALL, возвращаем агрегат по всему feed. */
    private fun aggregatePeriod(feed: List<PayoutItem>, period: ReferralPeriod): PeriodStats {
        val now = System.currentTimeMillis()
        // MONTH is a fixed 30 days. The ALL cutoff is never used, because the check below skips
        // the comparison for ALL.
        val cutoffMs = when (period) {
            ReferralPeriod.DAY -> now - 24 * 60 * 60 * 1000L
            ReferralPeriod.WEEK -> now - 7 * 24 * 60 * 60 * 1000L
            ReferralPeriod.MONTH -> now - 30 * 24 * 60 * 60 * 1000L
            ReferralPeriod.ALL -> now - Long.MAX_VALUE / 2
        }
        var invited = 0
        var rub = 0.0
        var days = 0
        for (p in feed) {
            // Items whose createdAt does not parse are left out of every period, ALL included.
            val ts = parseIsoOrNull(p.createdAt) ?: continue
            if (period != ReferralPeriod.ALL && ts < cutoffMs) continue
            // SINGLE_BONUS counts one invite and its amount. RECURRING adds only the amount. Both
            // day types add days, and any other type is ignored. For example, a SINGLE_BONUS of
            // 100 plus a RECURRING of 50 gives invites = 1 and earned = 150.0.
            when (p.type) {
                "SINGLE_BONUS" -> { invited += 1; rub += p.amount }
                "RECURRING"    -> rub += p.amount
                "DAYS_BONUS"   -> days += p.days
                "DAYS_CONVERT" -> days += p.days
            }
        }
        return PeriodStats(invites = invited, earned = rub, days = days)
    }

    private fun parseIsoOrNull(iso: String): Long? = try {
        // OffsetDateTime.parse needs an ISO text with a zone offset; a timestamp without an offset
        // throws, and the function returns null.
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    } catch (_: Throwable) { null }

    /**
     * All counters are zero and all lists are empty, so the screen shows an empty program rather
     * than failing when the overview has no data.
     */
    private fun fallbackOverview() = ReferralOverviewFull(
        stats = ReferralStats(0.0, totalInvited = 0, totalRevenue = 0.0, totalReward = 0.0, totalWithdrawn = 0.0, codesCount = 0),
        codes = emptyList(),
        recentPayouts = emptyList(),
        leaderboard = emptyList(),
    )
}
