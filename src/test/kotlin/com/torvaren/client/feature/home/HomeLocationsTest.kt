/*
 * Drives MainActivity's home screen and location list against BackendStandIn, including connects
 * through SingBoxService, with Robolectric shadows taking the system's VPN calls. The watcher
 * prepares each test before the compose rule launches the activity: it starts the backend, sets
 * the base URL property, marks onboarding done and reports a validated internet network. Unless
 * the method name starts with signedOut, it also registers an account with an active subscription
 * and saves its tokens. Waits go through until, which advances the main looper 50 ms per poll.
 * Service intents the app sends are replayed by hand, and grantConsent answers the VPN consent
 * request.
 */
package com.torvaren.client.feature.home

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.MainActivity
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.storage.OnboardingStore
import com.torvaren.client.core.storage.TokenStore
import com.torvaren.client.vpn.SingBoxService
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendStandIn

/** The system's part: the builder takes addresses without Android's parser and hands out a descriptor (a temp file) as the TUN. */
@Implements(VpnService.Builder::class)
class TunBuilderShadow {
    /**
     * The builder being shadowed; the address, route and DNS calls return it unchanged, so chained
     * builder calls keep working.
     */
    @RealObject lateinit var real: VpnService.Builder
    @Implementation protected fun addAddress(address: String, prefix: Int): VpnService.Builder = real
    @Implementation protected fun addRoute(address: String, prefix: Int): VpnService.Builder = real
    @Implementation protected fun addDnsServer(address: String): VpnService.Builder = real
    /**
     * Each establish opens a new temp file read-write, giving the app a working descriptor.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/** The descriptor the core takes over: a number, as the stand-in core only holds it. */
@Implements(ParcelFileDescriptor::class)
class TunFdShadow : ShadowParcelFileDescriptor() {
    /**
     * Returns 99 for every descriptor rather than the temp file's own number.
     */
    @Implementation protected fun detachFd(): Int = 99
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunBuilderShadow::class, TunFdShadow::class], qualifiers = "ru-w411dp-h891dp")
class HomeLocationsTest {
    private lateinit var backend: BackendStandIn
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A TestWatcher rather than an ExternalResource, because starting receives the Description,
     * whose method name decides whether to sign in.
     */
    private val server = object : TestWatcher() {
        override fun starting(d: Description) {
            FakeAndroidKeyStore.install()
            backend = BackendStandIn().start()
            System.setProperty("torvaren.api.base.url", backend.baseUrl)
            runBlocking { OnboardingStore(ctx).markCompleted() }
            val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
            // An active network with INTERNET and VALIDATED, so ConnectivityManager reports
            // working internet.
            val caps = ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            // Tests named signedOut... run without the account, all others with it.
            if (!d.methodName.startsWith("signedOut")) signIn()
        }
        override fun finished(d: Description) {
            System.clearProperty("torvaren.api.base.url")
            backend.stop()
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(rule)
    /**
     * The controller of the running service, held from a start intent to a stop intent; null while
     * none runs.
     */
    private var service: ServiceController<SingBoxService>? = null

    /** An account with an active subscription whose tokens the app finds at start. */
    private fun signIn() {
        // Registers over plain HTTP instead of the UI, then saves the returned tokens in a
        // TokenStore on the application context before the activity launches.
        val conn = (URL(backend.baseUrl + "api/client/auth/register").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"email":"$EMAIL","password":"secret1","deviceUuid":"test-device"}""".toByteArray()) }
        }
        val data = Json.parseToJsonElement(conn.inputStream.reader().readText()).jsonObject["data"]!!.jsonObject
        runBlocking { TokenStore(ctx).save(data["accessToken"]!!.jsonPrimitive.content, data["refreshToken"]!!.jsonPrimitive.content) }
        // extend gives the account its ACTIVE subscription; the lock guards state that the server
        // threads also use.
        synchronized(backend.state) { backend.state.extend(backend.state.account(EMAIL)!!, 30, "ACTIVE") }
    }

    /** Waits while the app's clock runs: Robolectric's time (the VPN engine's delays) moves 50 ms a poll. */
    private fun until(ms: Long = 20_000, cond: () -> Boolean) = rule.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond()
    }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun described(label: String) = rule.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until { shown(text) }
    /** A snack leaves after 4 s of the test clock: the clock goes frame by frame while waiting. */
    private fun waitForSnack(text: String) {
        rule.mainClock.autoAdvance = false
        // The Compose clock moves one frame per poll, so the snack is caught before its 4 s lapse;
        // autoAdvance is restored even if the wait fails.
        try { until { rule.mainClock.advanceTimeByFrame(); shown(text) } } finally { rule.mainClock.autoAdvance = true }
    }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun power(label: String) {
        until { described(label) }
        rule.onNodeWithContentDescription(label).performClick()
    }
    /**
     * Home counts as ready once the power button shows either state label.
     */
    private fun home() = until(30_000) { described(OFF) || described(ON) }

    private fun openLocations(card: String = "Выберите локацию") {
        waitFor(card)
        // The card may sit below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText(card).performScrollTo().performClick()
        waitFor("Все локации")
    }

    private fun row(text: String) {
        waitFor(text)
        // Scrolls the node that has a scroll action until the row is composed, then clicks it.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        click(text)
    }

    /** The system grants the VPN consent the app asked for with VpnService.prepare. */
    private fun grantConsent() {
        // Polls until the activity has started something for result, the consent request.
        // setPrepareResult(null) then makes later VpnService.prepare calls report consent as given
        // before RESULT_OK is delivered.
        until { var asked = false; rule.activityRule.scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
        rule.activityRule.scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            ShadowVpnService.setPrepareResult(null)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
    }

    /** The system runs the VPN service intents the app sent, until one that [starts] (or stops) it. */
    private fun runRequestedService(starts: Boolean) {
        val app = shadowOf(ctx as Application)
        var done = false
        until(30_000) {
            // Takes started-service intents in order. A stop intent goes to the current controller
            // and drops it, and any other intent builds and starts a new service. done turns true
            // on the kind asked for, so any intents left wait for the next call.
            while (!done) {
                val intent = app.nextStartedService ?: break
                if (intent.action == SingBoxService.ACTION_STOP) {
                    service?.withIntent(intent)?.startCommand(0, 2); service = null; done = !starts
                } else {
                    // Start id 1 for a start and 2 for a stop; flags are 0 in both.
                    service = Robolectric.buildService(SingBoxService::class.java, intent).create().startCommand(0, 1); done = starts
                }
            }
            done
        }
    }

    private fun connected(country: String, viaService: Boolean) {
        // viaService says whether this connect should have sent a start intent that must be
        // replayed here before the UI can show it on.
        if (viaService) runRequestedService(starts = true)
        until(30_000) { described(ON) }
        waitFor(country)
        waitFor("Соединение защищено")
    }

    private fun disconnect(viaService: Boolean) {
        power(ON)
        until { described(OFF) }
        if (viaService) runRequestedService(starts = false)
        waitFor("Соединение не защищено")
    }

    /**
     * Both rounds connect, disconnect, tap power again and reconnect; the second round switches to
     * Германия from the card that now shows Нидерланды, with no service intents replayed.
     */
    @Test fun connectAndDisconnectFromHomeWithTwoLocations() {
        home()
        openLocations()
        row("Нидерланды")
        grantConsent()
        connected("Нидерланды", viaService = true)
        disconnect(viaService = true)
        power(OFF)
        connected("Нидерланды", viaService = true)
        disconnect(viaService = true)

        openLocations("Нидерланды")
        row("Германия")
        connected("Германия", viaService = false)
        disconnect(viaService = false)
        power(OFF)
        connected("Германия", viaService = false)
        disconnect(viaService = false)
    }

    @Test fun signedOutPowerTapShowsSignInSnackWhoseActionOpensSignIn() {
        home()
        power(OFF)
        waitForSnack("Авторизуйтесь для доступа к VPN")
        click("Войти")
        waitFor("Добро пожаловать")
    }

    /**
     * The UDP socket on loopback holds a real port, and the DE location is pointed at it.
     */
    @Test fun locationsLoadWithReachabilityAndFallBackToOfflineCacheWhenServerIsDown() = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { udp ->
        // A UDP server that, as real ones do, answers no stray datagram: alive, but with no time to show.
        synchronized(backend.state) { backend.state.locations.first { it.id == "loc-de" }.port = udp.localPort }
        home()
        openLocations()
        waitFor("Нидерланды")
        // Before leaving, one location must show a latency in ms and another just "доступен".
        waitFor(" мс")
        until { rule.onAllNodesWithText("доступен").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Назад").performClick()
        home()
        // With the backend stopped, the list must still load from the offline cache, now marked
        // unreachable, and without the load-error text.
        backend.stop()
        openLocations()
        waitFor("Нидерланды")
        waitFor("недоступен")
        assertFalse(shown("Не удалось загрузить локации"))
    }

    @Test fun ownKeyAddedByLinkAppearsAndConnects() {
        home()
        openLocations()
        val clipboard = ctx.getSystemService(ClipboardManager::class.java)!!
        // A random UUID gives a fresh vless link each run; the URL-encoded fragment after # names
        // the key "Мой сервер".
        clipboard.setPrimaryClip(ClipData.newPlainText("key", "vless://${java.util.UUID.randomUUID()}@127.0.0.1:443?security=none&type=tcp#Мой%20сервер"))
        rule.onNodeWithContentDescription("Добавить ключ или подписку").performClick()
        click("Вставить из буфера обмена")
        waitForSnack("Ключ добавлен.")
        // Checked on the list opened again: the test harness applies snapshot changes on the thread that resumes a
        // composition coroutine, here the repository's IO thread emitting the own locations, which races the open
        // list's layout on the main thread and can leave it without the new section (a device applies on the main thread).
        rule.onNodeWithContentDescription("Назад").performClick()
        openLocations("Мой сервер")
        waitFor("Мои ключи")
        row("Мой сервер")
        grantConsent()
        connected("Мой сервер", viaService = true)
    }

    @Test fun malformedLinkIsRefusedWithItsMessage() {
        home()
        openLocations()
        // The link has an empty host, which must be refused with this snack, and no own-keys
        // section may appear.
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("key", "vless://1234@:443?security=none"))
        rule.onNodeWithContentDescription("Добавить ключ или подписку").performClick()
        click("Вставить из буфера обмена")
        waitForSnack("Не похоже на ссылку на подписку или ключ.")
        assertFalse(shown("Мои ключи"))
    }

    /**
     * ON and OFF are the power button's content descriptions in its two states.
     */
    private companion object {
        const val EMAIL = "home@example.com"
        const val ON = "Подключено"
        const val OFF = "Отключено"
    }
}
