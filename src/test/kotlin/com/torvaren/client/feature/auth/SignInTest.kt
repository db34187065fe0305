/*
 * Drives MainActivity's Compose UI, in Russian, against BackendStandIn through the email-code,
 * Google, logout, locked-screen, pending-verification, trial-notice and token-refresh flows. The
 * server rule wraps the compose rule in the RuleChain, so the backend, its base URL property and
 * completed onboarding all exist before the activity launches. Helpers wait for semantics text
 * with 15 s limits and read the OTP the backend recorded for an email. They touch backend.state
 * under its lock, and move Robolectric's main looper by hand so the app's 30 s timers fire.
 */
package com.torvaren.client.feature.auth

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.waitFor
import com.torvaren.client.waitOffUi
import com.torvaren.client.MainActivity
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.storage.DeviceFingerprintProvider
import com.torvaren.client.core.storage.DeviceIdProvider
import com.torvaren.client.core.storage.OnboardingStore
import com.torvaren.client.core.storage.TokenStore
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Account
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w400dp-h2000dp")
class SignInTest {
    private lateinit var backend: BackendStandIn
    /**
     * before and after bracket the activity's whole life, so the base URL property stays set until
     * the test has finished.
     */
    private val server = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            // The system's part: no framework Credential Manager, so the library takes the manifest's provider.
            org.robolectric.shadows.ShadowServiceManager.setServiceAvailability(android.content.Context.CREDENTIAL_SERVICE, false)
            backend = BackendStandIn().start()
            System.setProperty("torvaren.api.base.url", backend.baseUrl)
            // Onboarding is marked done on the application context before launch, so tests start
            // past it.
            runBlocking { OnboardingStore(ApplicationProvider.getApplicationContext()).markCompleted() }
        }
        override fun after() {
            System.clearProperty("torvaren.api.base.url")
            backend.stop()
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * server is the outer rule, so it is set up before the activity starts and torn down after it
     * closes.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(rule)

    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * A getter: each use builds a new TokenStore on the application context.
     */
    private val tokens get() = TokenStore(ctx)

    /**
     * Exact-text match: true when at least one semantics node has this text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }
    private fun waitGone(text: String) = rule.waitUntil(15_000) { !shown(text) }

    private fun openProfile() {
        rule.waitFor(androidx.compose.ui.test.hasContentDescription("Профиль"))
        rule.onNodeWithContentDescription("Профиль").performClick()
    }

    /** As a guest would: the profile's sign-in row. */
    private fun openSignIn() {
        openProfile()
        waitFor("Войти")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Добро пожаловать")
    }

    private fun requestCode(email: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(email)
        rule.onNodeWithText("Продолжить").performClick()
        waitFor("Введите код")
    }

    private fun enterCode(code: String) {
        waitFor("Продолжить") // the button reads «Проверяем…» while a code request (a resend) is still on its way
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText("Продолжить").performClick()
    }

    private fun signIn(email: String) {
        openSignIn()
        requestCode(email)
        // The code comes from what the backend recorded for this email, not from the screen.
        enterCode(backend.lastOtp(email)!!)
        waitGone("Введите код")
        assertTrue(tokens.authorized.value)
    }

    /**
     * Reads the account under the state's lock, since the server threads write to it.
     */
    private fun account(email: String): Account = synchronized(backend.state) { backend.state.account(email)!! }

    /** Lets the app's timers (the 30 s pending-verification poll) run. */
    private fun passTime(seconds: Long) {
        // idleFor moves the main looper's clock forward and runs any delayed work that falls due;
        // waitForIdle then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    /**
     * Posts raw JSON as another client would and returns the status code; the path is appended
     * directly to baseUrl.
     */
    private fun post(path: String, json: String) = (URL(backend.baseUrl + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(json.toByteArray()) }
        responseCode.also { disconnect() }
    }

    @Test fun emailCodeWrongCodeChangeEmailResendThenRightCode() {
        openSignIn()
        requestCode("first@example.com")
        rule.onNodeWithText("first@example.com", substring = true).assertExists()
        val code = backend.lastOtp("first@example.com")!!
        // Picks a code that is sure to differ from the issued one: 111111 when the issued code
        // happens to be 000000.
        enterCode(if (code == "000000") "111111" else "000000")
        waitFor("Неверный код")
        assertFalse(tokens.authorized.value)

        // The first address never verifies a code, and the final assert shows no account was
        // created for it.
        rule.onNodeWithText("Изменить e-mail").performClick()
        waitFor("Добро пожаловать")
        requestCode("anna@example.com")
        val sent = backend.lastOtp("anna@example.com")
        rule.onNodeWithText("Отправить ещё раз").performClick()
        // Polls off the UI thread until the backend has recorded a new OTP, so the code entered
        // next is the resent one.
        rule.waitOffUi { backend.lastOtp("anna@example.com") != sent }
        enterCode(backend.lastOtp("anna@example.com")!!)
        waitGone("Введите код")
        assertTrue(tokens.authorized.value)
        // single() requires exactly one bound device, and its uuid must be this install's
        // DeviceIdProvider value.
        assertEquals(DeviceIdProvider(ctx).deviceUuid, account("anna@example.com").devices.single().uuid)
        assertTrue(backend.state.account("first@example.com") == null)
    }

    @Test fun skipLeavesAsGuest() {
        openSignIn()
        rule.onNodeWithText("Пропустить").performClick()
        waitGone("Добро пожаловать")
        assertFalse(tokens.authorized.value)
    }

    /** The profile's logout, which then leaves for Home. */
    private fun logout() {
        rule.onNodeWithText("Выйти").performClick()
        // Waits for the stored session to clear before checking that the row has left the screen.
        rule.waitOffUi { !tokens.authorized.value }
        waitGone("Выйти")
    }

    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun lockedScreensOpenAfterSignInThenLogout() {
        val locked = "Авторизоваться"
        openProfile()
        // Each locked row shows the sign-in prompt. The devices row is left open, so its prompt
        // starts sign-in from there and the devices screen fills in on success.
        for (row in listOf("Маршрутизация", "Реферальная программа", "Мои устройства")) {
            waitFor(row)
            rule.onNodeWithText(row).performClick()
            waitFor(locked)
            if (row != "Мои устройства") { back(); waitGone(locked) }
        }
        rule.onNodeWithText("Авторизоваться").performClick()
        waitFor("Добро пожаловать")
        requestCode("lock@example.com")
        enterCode(backend.lastOtp("lock@example.com")!!)
        // After sign-in the devices screen shows its content in place of the prompt.
        waitFor("Добавить устройство")
        assertFalse(shown(locked))
        back()
        for (row in listOf("Маршрутизация", "Реферальная программа")) {
            waitFor(row)
            rule.onNodeWithText(row).performClick()
            rule.waitForIdle()
            assertFalse(shown(locked))
            back()
        }
        waitFor("lock@example.com")
        logout()
        openProfile()
        waitFor("Гость")
    }

    @Test fun googleSignInThroughTheStandIn() {
        openSignIn()
        rule.onNodeWithText("Войти через Google").performClick()
        waitGone("Добро пожаловать")
        assertTrue(tokens.authorized.value)
        // The Google path signs in the account the assert looks up by that email, with exactly one
        // device bound.
        assertEquals(1, account("google.user@example.com").devices.size)
    }

    @Test fun pendingVerificationFromSecondDeviceShowsAndDismisses() {
        signIn("owner@example.com")
        // A second device asks for an OTP for the signed-in email; 31 s of looper time is just
        // past the 30 s poll, so the app can pick the attempt up.
        assertEquals(200, post("api/client/auth/request-otp", """{"email":"owner@example.com","deviceUuid":"other-device","deviceName":"Pixel 9"}"""))
        passTime(31)
        waitFor("Попытка входа в аккаунт")
        rule.onNodeWithText("Pixel 9", substring = true).assertExists()
        // Every character of the pending code must appear as a node whose whole text is that
        // character.
        backend.lastOtp("owner@example.com")!!.forEach { rule.onAllNodesWithText(it.toString()).fetchSemanticsNodes().isNotEmpty().let(::assertTrue) }
        rule.onNodeWithText("Это не я — отклонить").performClick()
        waitGone("Попытка входа в аккаунт")
        // The dismissal must reach the server (dismissedBy filled), and after another poll period
        // the prompt must not return.
        rule.waitOffUi { synchronized(backend.state) { backend.state.pending.single().dismissedBy.isNotEmpty() } }
        passTime(31)
        assertFalse(shown("Попытка входа в аккаунт"))
    }

    @Test fun trialNoticeShowsOnceAndIsAcknowledged() {
        // Marks this device's fingerprint as having used the trial on another account, so the new
        // account is told the trial is taken and by which email.
        synchronized(backend.state) {
            val other = Account("u-other", "used@example.com", "ID123456").also { backend.state.accounts[it.email] = it }
            backend.state.trialFingerprints[DeviceFingerprintProvider(ctx).getFingerprint()] = other.id
        }
        signIn("late@example.com")
        waitFor("Пробный период уже использован")
        rule.onNodeWithText("used@example.com", substring = true).assertExists()
        rule.onNodeWithText("Понятно").performClick()
        waitGone("Пробный период уже использован")
        // The acknowledgement must be stored on the server: after logout and a new sign-in, the
        // notice stays hidden through 5 s.
        rule.waitOffUi { account("late@example.com").trialNoticeAcked }

        waitFor("Выйти")
        logout()
        signIn("late@example.com")
        passTime(5)
        assertFalse(shown("Пробный период уже использован"))
    }

    @Test fun expiredAccessTokenIsRefreshedSilently() {
        // A TTL of 0 makes the access token issued at sign-in already expired; setting 900
        // afterwards lets the refreshed token stay valid.
        backend.state.accessTtlSeconds = 0
        signIn("refresh@example.com")
        backend.state.accessTtlSeconds = 900
        val before = runBlocking { tokens.accessToken() }
        // The next poll meets the expired token, and the refresh that follows must replace it
        // while the user stays signed in.
        passTime(31)
        rule.waitOffUi { runBlocking { tokens.accessToken() } != before }
        assertTrue(tokens.authorized.value)
        assertNotEquals(before, runBlocking { tokens.accessToken() })
    }

    @Test fun revokedRefreshTokenSignsOut() {
        backend.state.accessTtlSeconds = 0
        signIn("revoked@example.com")
        // With every token revoked, the expired access token cannot be refreshed, so the next poll
        // must end the session and the profile must show the guest.
        synchronized(backend.state) { backend.state.tokens.values.forEach { it.revoked = true } }
        passTime(31)
        rule.waitOffUi { runBlocking { tokens.accessToken() } == null }
        assertFalse(TokenStore(ctx).authorized.value)
        openProfile()
        waitFor("Гость")
    }
}
