/*
 * Declares each client HTTP endpoint as a Retrofit suspend method, grouped by area: auth, profile,
 * catalog, app config, notifications, subscription and payments, referrals and withdrawals,
 * devices, trial, support and telemetry. Retrofit builds the implementation at runtime. Each
 * method maps one relative path, resolved against the configured base URL, to a response decoded
 * as an ApiResponse wrapper around the typed payload. Calls must run inside a coroutine. Because
 * the return types are bodies rather than Response objects, a non-2xx status is thrown as an
 * HttpException instead of being returned.
 */
package com.torvaren.client.core.network

import com.torvaren.client.core.domain.models.AuthResult
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.domain.models.Plan
import com.torvaren.client.core.domain.models.Subscription
import com.torvaren.client.core.domain.models.User
import kotlinx.serialization.json.JsonElement
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit-интерфейс клиентского API.
 */
interface ClientApi {

    // ── Auth ──────────────────────────────────────────────────────────────────
    @POST("api/client/auth/register")
    suspend fun register(@Body body: RegisterBody): ApiResponse<AuthResult>

    /**
     * Login, registration, Google sign-in and OTP verification all decode the same AuthResult
     * payload, so callers can share one session-handling path.
     */
    @POST("api/client/auth/login")
    suspend fun login(@Body body: LoginBody): ApiResponse<AuthResult>

    /**
     * Exchanges a GoogleLoginBody for the same AuthResult that login returns.
     */
    @POST("api/client/auth/google")
    suspend fun loginWithGoogle(@Body body: GoogleLoginBody): ApiResponse<AuthResult>

    /** Запросить письмо с кодом. */
    @POST("api/client/auth/request-otp")
    suspend fun requestOtp(@Body body: RequestOtpBody): ApiResponse<OtpSentResult>

    /** Подтвердить email кодом и получить сессию. */
    @POST("api/client/auth/verify-otp")
    suspend fun verifyOtp(@Body body: VerifyOtpBody): ApiResponse<AuthResult>

    /**
     * Returns only a TokenPair, not the full AuthResult that login produces.
     */
    @POST("api/client/auth/refresh")
    suspend fun refresh(@Body body: RefreshBody): ApiResponse<TokenPair>

    /**
     * The payload stays an untyped JsonElement; no model is decoded from it.
     */
    @POST("api/client/auth/logout")
    suspend fun logout(@Body body: LogoutBody): ApiResponse<JsonElement>

    // ── Профиль ───────────────────────────────────────────────────────────────
    @GET("api/client/me")
    suspend fun getMe(): ApiResponse<User>

    /**
     * The payload type is nullable, so a response without a subscription decodes to null, and
     * callers must handle that case.
     */
    @GET("api/client/subscription")
    suspend fun getSubscription(): ApiResponse<Subscription?>

    // ── Каталог ───────────────────────────────────────────────────────────────
    @GET("api/client/plans")
    suspend fun getPlans(@Query("country") country: String? = null): ApiResponse<List<Plan>>

    /**
     * The list of locations is decoded here, while the per-location config comes from the separate
     * config endpoint below.
     */
    @GET("api/client/locations")
    suspend fun getLocations(): ApiResponse<List<LocationItem>>

    /**
     * The config is returned as a raw JsonElement, so its structure is not checked at decode time.
     * Retrofit percent-encodes the id path value, so slashes or spaces in it cannot change the
     * route.
     */
    @GET("api/client/locations/{id}/config")
    suspend fun getLocationConfig(@Path("id") id: String): ApiResponse<JsonElement>

    /**
     * A nullable payload: when no free plan is sent, this yields null.
     */
    @GET("api/client/free-plan")
    suspend fun getFreePlan(): ApiResponse<FreePlan?>

    // ── App configuration (флаги вкладок) и контент ─────────────────────────
    @GET("api/client/tabs")
    suspend fun getTabsVisibility(): ApiResponse<TabsVisibility?>

    /**
     * A nullable payload; callers must handle a missing version record.
     */
    @GET("api/client/app-version")
    suspend fun appVersion(): ApiResponse<AppVersionInfo?>

    /** Статьи онбординга. */
    @GET("api/client/onboarding")
    suspend fun getOnboarding(): ApiResponse<List<OnboardingSlide>>

    /** Promo-баннеры по layouts. */
    @GET("api/client/promotions")
    suspend fun getPromotions(@Query("layouts") layouts: String? = "CARD,STORY"): ApiResponse<List<OnboardingSlide>>

    // ── Промо / уведомления ───────────────────────────────────────────────────
    @POST("api/client/subscription/apply-promo")
    suspend fun applyPromo(@Body body: ApplyPromoBody): ApiResponse<PromoResult>

    /**
     * Only the count is fetched here; getInbox loads the items themselves.
     */
    @GET("api/client/notifications/unread-count")
    suspend fun getUnreadCount(): ApiResponse<UnreadCountResult>

    /**
     * Returns the full inbox list in one response, with no paging parameters.
     */
    @GET("api/client/notifications")
    suspend fun getInbox(): ApiResponse<List<InboxItem>>

    /**
     * Marks a single notification by id; the response body is left untyped.
     */
    @POST("api/client/notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") id: String): ApiResponse<JsonElement>

    /**
     * Takes no id and marks the whole inbox as read in one call.
     */
    @POST("api/client/notifications/read-all")
    suspend fun markAllNotificationsRead(): ApiResponse<JsonElement>

    // ── Подписка ──────────────────────────────────────────────────────────────
    /** ГБ-пакеты. */
    @GET("api/client/subscription/gigabytes")
    suspend fun getGigabytePackages(): ApiResponse<List<GigabytePackage>>

    /**
     * Shares the subscription area but uses its own vouchers path, and returns the redeemed
     * voucher view.
     */
    @POST("api/client/vouchers/redeem")
    suspend fun redeemVoucher(@Body body: RedeemVoucherBody): ApiResponse<AppVoucherView>

    /**
     * This is a separate endpoint from createPayment below, and each returns its own result type.
     */
    @POST("api/client/subscription/purchase")
    suspend fun purchase(@Body body: PurchaseBody): ApiResponse<PurchaseResult>

    /**
     * Posts to subscription/promo/check. That path is distinct from apply-promo and
     * promo/activate, so these are three separate server operations.
     */
    @POST("api/client/subscription/promo/check")
    suspend fun checkDiscount(@Body body: CheckDiscountBody): ApiResponse<DiscountCheckResult>

    /**
     * The result type is separate from PaymentStatus, which getPaymentStatus fetches by id.
     */
    @POST("api/client/subscription/payment/create")
    suspend fun createPayment(@Body body: CreatePaymentBody): ApiResponse<CreatePaymentResult>

    /**
     * Takes the payment id in the path, and Retrofit percent-encodes it.
     */
    @GET("api/client/subscription/payment/{id}/status")
    suspend fun getPaymentStatus(@Path("id") id: String): ApiResponse<PaymentStatus>

    /**
     * The defaults apply only when Kotlin callers omit the arguments. Retrofit drops null query
     * values, so a bare call sends just methods=4.
     */
    @GET("api/client/subscription/payment/providers")
    suspend fun listPaymentProviders(
        @Query("country") country: String? = null,
        @Query("methods") methods: Int = 4,
        @Query("currency") currency: String? = null
    ): ApiResponse<List<PaymentProviderItem>>

    // ── Рефералы ──────────────────────────────────────────────────────────────
    @GET("api/client/referrals")
    suspend fun getReferrals(): ApiResponse<ReferralOverview>

    /** Обзор рефералки. */
    @GET("api/client/referrals/overview")
    suspend fun getReferralOverview(): ApiResponse<ReferralOverviewFull>

    /**
     * Uses the same path as getReferrals; only the HTTP method selects listing versus creating.
     */
    @POST("api/client/referrals")
    suspend fun createReferralCode(@Body body: CreateReferralCodeBody): ApiResponse<JsonElement>

    /**
     * The code id goes in the path, and the response payload is left untyped.
     */
    @POST("api/client/referrals/{id}/deactivate")
    suspend fun deactivateReferralCode(@Path("id") id: String): ApiResponse<JsonElement>

    /** Конвертация реферального баланса в дни подписки. */
    @POST("api/client/referrals/convert-to-days")
    suspend fun convertReferralToDays(@Body body: ConvertToDaysBody): ApiResponse<ConvertToDaysResult>

    // ── Постраничный feed ──
    @GET("api/client/referrals/feed")
    suspend fun getReferralFeed(
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 20
    ): ApiResponse<PayoutPage>

    // ── Вывод ─────────────────────────────────────────────────────────────────
    @GET("api/client/withdrawals")
    suspend fun listWithdrawals(): ApiResponse<List<WithdrawalRequest>>

    /**
     * Uses the same path as listWithdrawals, but with POST. The created request payload is
     * nullable.
     */
    @POST("api/client/withdrawals")
    suspend fun createWithdrawal(@Body body: CreateWithdrawalBody): ApiResponse<WithdrawalRequest?>

    /**
     * Cancels by id through a dedicated sub-path rather than DELETE.
     */
    @POST("api/client/withdrawals/{id}/cancel")
    suspend fun cancelWithdrawal(@Path("id") id: String): ApiResponse<JsonElement>

    // ── Leaderboard — рейтинг рефереров. ──
    @GET("api/client/referrals/leaderboard")
    suspend fun getReferralLeaderboard(): ApiResponse<List<LeaderboardEntry>>

    // ── Устройства ────────────────────────────────────────────────────────────
    @GET("api/client/devices")
    suspend fun getDevices(): ApiResponse<DeviceState?>

    /**
     * Returns the updated, nullable DeviceState, so the caller receives the new list from this
     * response.
     */
    @DELETE("api/client/devices/{id}")
    suspend fun deleteDevice(@Path("id") id: String): ApiResponse<DeviceState?>

    // ── OTP second-device ─────────────────────────────────────────────────────
    @GET("api/client/auth/pending-verifications")
    suspend fun pendingVerifications(@Header("X-Device-UUID") deviceUuid: String): ApiResponse<List<PendingVerification>>

    /**
     * Needs the same X-Device-UUID header as pendingVerifications, and the value is passed on each
     * call.
     */
    @POST("api/client/auth/pending-verifications/{id}/dismiss")
    suspend fun dismissPendingVerification(
        @Path("id") id: String,
        @Header("X-Device-UUID") deviceUuid: String
    ): ApiResponse<JsonElement>

    // ── Триал ─────────────────────────────────────────────────────────────────
    @GET("api/client/trial/notice")
    suspend fun trialNotice(): ApiResponse<TrialNotice?>

    /**
     * Takes no body; the notice fetched by trialNotice is acknowledged by path alone.
     */
    @POST("api/client/trial/notice/ack")
    suspend fun ackTrialNotice(): ApiResponse<JsonElement>

    // ── Тех. поддержка ────────────────────────────────────────────────────────
    @GET("api/client/support")
    suspend fun listTickets(): ApiResponse<List<SupportTicketSummary>>

    /**
     * Returns SupportTicketDetail, while getTicket returns SupportTicketWithMessages, so the two
     * responses are decoded into different types.
     */
    @POST("api/client/support")
    suspend fun createTicket(@Body body: CreateTicketBody): ApiResponse<SupportTicketDetail>

    /**
     * Fetches one ticket together with its messages by id.
     */
    @GET("api/client/support/{id}")
    suspend fun getTicket(@Path("id") id: String): ApiResponse<SupportTicketWithMessages>

    /**
     * The posted message comes back nullable, so callers must handle a null payload.
     */
    @POST("api/client/support/{id}/messages")
    suspend fun postTicketMessage(@Path("id") id: String, @Body body: PostMessageBody): ApiResponse<SupportMessage?>

    /**
     * Marks a single ticket as read; the payload is untyped.
     */
    @POST("api/client/support/{id}/read")
    suspend fun markTicketRead(@Path("id") id: String): ApiResponse<JsonElement>

    /**
     * Closes the ticket by id; the payload is untyped.
     */
    @POST("api/client/support/{id}/close")
    suspend fun closeTicket(@Path("id") id: String): ApiResponse<JsonElement>

    // ── Телеметрия ────────────────────────────────────────────────────────────
    @POST("api/client/sessions/report")
    suspend fun reportSession(@Body body: SessionReportBody): ApiResponse<SessionReportResult>

    // ── Weekly-стата, страна, реферальные коды, промо ────────────────────────
    @GET("api/client/stats/weekly")
    suspend fun getWeeklyStats(): ApiResponse<WeeklyStats?>

    /**
     * Uses PATCH on the me resource, so only the country field is sent, in UpdateCountryBody.
     */
    @PATCH("api/client/me/country")
    suspend fun updateCountry(@Body body: UpdateCountryBody): ApiResponse<CountryResult>

    /**
     * Loads one code by id under the referrals/codes sub-path.
     */
    @GET("api/client/referrals/codes/{id}")
    suspend fun getReferralCodeDetails(@Path("id") id: String): ApiResponse<CodeDetails>

    /**
     * Activation goes to promo/activate, separate from subscription/apply-promo, and each returns
     * its own result type.
     */
    @POST("api/client/promo/activate")
    suspend fun activatePromo(@Body body: ActivatePromoBody): ApiResponse<ActivatePromoResult>
}
