package com.torvaren.client.feature.auth

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.MainActivity
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.storage.DeviceFingerprintProvider
import com.torvaren.client.core.storage.DeviceIdProvider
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.backend.Account
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var backend: BackendStandIn
    private val server = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            // The system's part: no framework Credential Manager, so the library takes the manifest's provider.
            org.robolectric.shadows.ShadowServiceManager.setServiceAvailability(android.content.Context.CREDENTIAL_SERVICE, false)
            backend = BackendStandIn().start()
            System.setProperty("torvaren.api.base.url", backend.baseUrl)
        }
        override fun after() {
            System.clearProperty("torvaren.api.base.url")
            backend.stop()
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(rule)

    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val tokens get() = TokenStore(ctx)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }
    private fun waitGone(text: String) = rule.waitUntil(15_000) { !shown(text) }

    // The graph registers auth_welcome as a route; the system hands its implicit deep link to the activity.
    private fun openSignIn() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("android-app://androidx.navigation/auth_welcome"))
        rule.activityRule.scenario.onActivity { ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, link)) }
        waitFor("Добро пожаловать")
    }

    private fun requestCode(email: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(email)
        rule.onNodeWithText("Продолжить").performClick()
        waitFor("Введите код")
    }

    private fun enterCode(code: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText("Продолжить").performClick()
    }

    private fun signIn(email: String) {
        openSignIn()
        requestCode(email)
        enterCode(backend.lastOtp(email)!!)
        waitGone("Введите код")
        assertTrue(tokens.authorized.value)
    }

    private fun account(email: String): Account = synchronized(backend.state) { backend.state.account(email)!! }

    /** Lets the app's timers (the 30 s pending-verification poll) run. */
    private fun passTime(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    private fun post(path: String, json: String) = (URL(backend.baseUrl + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(json.toByteArray()) }
        responseCode.also { disconnect() }
    }

    @Test fun emailCodeWrongCodeResendChangeEmailThenRightCode() {
        openSignIn()
        requestCode("first@example.com")
        rule.onNodeWithText("first@example.com", substring = true).assertExists()
        val code = backend.lastOtp("first@example.com")!!
        enterCode(if (code == "000000") "111111" else "000000")
        waitFor("Неверный код")
        assertFalse(tokens.authorized.value)

        rule.onNodeWithText("Отправить ещё раз").performClick()
        rule.waitUntil(15_000) { backend.state.otps["first@example.com"]?.attempts == 0 }

        rule.onNodeWithText("Изменить e-mail").performClick()
        waitFor("Добро пожаловать")
        requestCode("anna@example.com")
        enterCode(backend.lastOtp("anna@example.com")!!)
        waitGone("Введите код")
        assertTrue(tokens.authorized.value)
        assertEquals(DeviceIdProvider(ctx).deviceUuid, account("anna@example.com").devices.single().uuid)
        assertTrue(backend.state.account("first@example.com") == null)
    }

    @Test fun skipLeavesAsGuest() {
        openSignIn()
        rule.onNodeWithText("Пропустить").performClick()
        waitGone("Добро пожаловать")
        assertFalse(tokens.authorized.value)
    }

    @Test fun googleSignInThroughTheStandIn() {
        openSignIn()
        rule.onNodeWithText("Войти через Google").performClick()
        waitGone("Добро пожаловать")
        assertTrue(tokens.authorized.value)
        assertEquals(1, account("google.user@example.com").devices.size)
    }

    @Test fun pendingVerificationFromSecondDeviceShowsAndDismisses() {
        signIn("owner@example.com")
        assertEquals(200, post("api/client/auth/request-otp", """{"email":"owner@example.com","deviceUuid":"other-device","deviceName":"Pixel 9"}"""))
        passTime(31)
        waitFor("Попытка входа в аккаунт")
        rule.onNodeWithText("Pixel 9", substring = true).assertExists()
        backend.lastOtp("owner@example.com")!!.forEach { rule.onAllNodesWithText(it.toString()).fetchSemanticsNodes().isNotEmpty().let(::assertTrue) }
        rule.onNodeWithText("Это не я — отклонить").performClick()
        waitGone("Попытка входа в аккаунт")
        rule.waitUntil(15_000) { synchronized(backend.state) { backend.state.pending.single().dismissedBy.isNotEmpty() } }
        passTime(31)
        assertFalse(shown("Попытка входа в аккаунт"))
    }

    @Test fun trialNoticeShowsOnceAndIsAcknowledged() {
        synchronized(backend.state) {
            val other = Account("u-other", "used@example.com", "ID123456").also { backend.state.accounts[it.email] = it }
            backend.state.trialFingerprints[DeviceFingerprintProvider(ctx).getFingerprint()] = other.id
        }
        signIn("late@example.com")
        waitFor("Пробный период уже использован")
        rule.onNodeWithText("used@example.com", substring = true).assertExists()
        rule.onNodeWithText("Понятно").performClick()
        waitGone("Пробный период уже использован")
        rule.waitUntil(15_000) { account("late@example.com").trialNoticeAcked }

        runBlocking { tokens.clear() }
        signIn("late@example.com")
        passTime(5)
        assertFalse(shown("Пробный период уже использован"))
    }

    @Test fun expiredAccessTokenIsRefreshedSilently() {
        backend.state.accessTtlSeconds = 0
        signIn("refresh@example.com")
        backend.state.accessTtlSeconds = 900
        val before = runBlocking { tokens.accessToken() }
        passTime(31)
        rule.waitUntil(15_000) { runBlocking { tokens.accessToken() } != before }
        assertTrue(tokens.authorized.value)
        assertNotEquals(before, runBlocking { tokens.accessToken() })
    }

    @Test fun revokedRefreshTokenSignsOut() {
        backend.state.accessTtlSeconds = 0
        signIn("revoked@example.com")
        synchronized(backend.state) { backend.state.tokens.values.forEach { it.revoked = true } }
        passTime(31)
        rule.waitUntil(15_000) { runBlocking { tokens.accessToken() } == null }
        assertFalse(TokenStore(ctx).authorized.value)
    }
}
