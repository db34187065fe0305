/*
 * Runs feature repositories against BackendStandIn over the same client stack the app builds, plus
 * checks of pure checkout helpers. setUp starts the backend and captures its URL in
 * BaseUrlProvider through a system property cleared right after. It then builds the api over a
 * shared TokenStore. Tests that need a session call googleSignIn first: it gets an ID token from
 * GoogleSignInHelper and trades it through AuthRepository, which leaves the tokens in that
 * TokenStore.
 */
package com.torvaren.client.feature

import android.app.Application
import android.content.Context
import stubs.backend.BackendStandIn
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.domain.OAuthConfig
import com.torvaren.client.core.domain.models.Plan
import com.torvaren.client.core.domain.models.PlanCountry
import com.torvaren.client.core.network.BaseUrlProvider
import com.torvaren.client.core.network.appClientApi
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.storage.DeviceFingerprintProvider
import com.torvaren.client.core.storage.DeviceIdProvider
import com.torvaren.client.core.storage.TokenStore
import com.torvaren.client.feature.auth.AuthRepository
import com.torvaren.client.feature.auth.GoogleSignInHelper
import com.torvaren.client.feature.notifications.NotificationsRepository
import com.torvaren.client.feature.subscription.BuyTab
import com.torvaren.client.feature.subscription.BuyUi
import com.torvaren.client.feature.subscription.activePromoPercent
import com.torvaren.client.feature.subscription.giftRecipientProblem
import com.torvaren.client.feature.subscription.planFor
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

/** Feature repositories and helpers against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeatureDataTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var tokens: TokenStore
    private lateinit var base: BaseUrlProvider
    private lateinit var api: ClientApi

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        // The system's part: no framework Credential Manager (its Robolectric binder never answers), so the
        // library takes the pre-Android-14 path to the provider named in the manifest.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        backend = BackendStandIn().start()
        System.setProperty("torvaren.api.base.url", backend.baseUrl)
        base = BaseUrlProvider()
        System.clearProperty("torvaren.api.base.url")
        tokens = TokenStore(ctx)
        api = appClientApi(ctx, tokens, base)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * The email property is set only around requestIdToken, the call that uses it here, and is
     * cleared before the token is exchanged.
     */
    private suspend fun googleSignIn(email: String) {
        System.setProperty("torvaren.stub.google.email", email)
        val token = GoogleSignInHelper(OAuthConfig("web-client")).requestIdToken(ctx)
        System.clearProperty("torvaren.stub.google.email")
        // The non-null assertion fails the test outright if no ID token came back.
        AuthRepository(api, tokens, DeviceIdProvider(ctx), DeviceFingerprintProvider(ctx)).loginWithGoogle(token!!)
    }

    @Test
    fun googleSignInSavesSession() = runBlocking {
        googleSignIn("ann@example.com")
        assertTrue(tokens.authorized.value)
        assertEquals("ann@example.com", api.getMe().data?.email)
    }

    @Test
    fun inboxArrivalsAndMarkRead() = runBlocking {
        googleSignIn("bob@example.com")
        val repo = NotificationsRepository(api, tokens, base)
        // This first refresh runs before the notification exists, so only the second one can see
        // it.
        repo.refreshOnce()
        val account = backend.state.account("bob@example.com")!!
        // The backend's state is shared with its server threads, so changes are made under its
        // lock.
        synchronized(backend.state) { backend.state.notify(account, "Акция", "Скидка 20%") }
        // The collector starts before the refresh that should produce the item, and withTimeout
        // caps the wait at 5 s, so a missing arrival fails instead of hanging.
        val arrival = async { withTimeout(5_000) { repo.arrivals.first() } }
        repo.refreshOnce()
        val item = arrival.await()
        assertEquals("Акция", item.title)
        assertTrue(repo.unread.value >= 1)
        // The count is checked only after another refresh, so it reflects the read state the
        // server now reports.
        repo.markAllRead()
        repo.refreshOnce()
        assertEquals(0, repo.unread.value)
    }

    @Test
    fun checkoutHelpers() {
        val world = Plan("w", "World")
        val de = Plan("de", "DE", countries = listOf(PlanCountry("DE")))
        val wl = Plan("wl", "WL", planType = "WHITELIST")
        // "de" finds the DE plan despite the case. "RU", with no matching plan, gets World rather
        // than the WHITELIST plan that comes first, so list position does not decide.
        assertEquals("de", planFor(listOf(wl, world, de), "de")?.id)
        assertEquals("w", planFor(listOf(wl, de, world), "RU")?.id)
        // null means the recipient is acceptable; an address whose domain has no dot, and an empty
        // string, each give a problem.
        assertNull(giftRecipientProblem("friend@example.com"))
        assertNotNull(giftRecipientProblem("friend@example"))
        assertNotNull(giftRecipientProblem(""))
        // With a code on the default tab, the tier entry for the selected 12 months (30) beats the
        // applied 10. On GIGABYTES the applied 10 is used, and with no promo code the result is 0.
        val ui = BuyUi(promoCode = "SALE", appliedPromoPct = 10, tierDiscountMap = mapOf(12 to 30), selectedTierMonths = 12)
        assertEquals(30, ui.activePromoPercent)
        assertEquals(10, ui.copy(tab = BuyTab.GIGABYTES).activePromoPercent)
        assertEquals(0, ui.copy(promoCode = null).activePromoPercent)
    }
}
