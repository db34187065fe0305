/*
 * Tests the settings, routing and per-app screens on their own: each screen is set as the content
 * of a bare ComponentActivity built by Robolectric, under the plain Application class. Edits go
 * through SettingsRepository's DataStore. Checks poll through until, which idles the main looper
 * on every try so that DataStore transforms can run. The screens are then reopened with a new view
 * model, and sometimes a new repository, to show that values were stored and read back. @Before
 * writes default VpnSettings because the store outlives a single test.
 */
package com.torvaren.client.feature.settings

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.domain.settings.DnsMode
import com.torvaren.client.core.domain.settings.LogLevel
import com.torvaren.client.core.domain.settings.PerAppMode
import com.torvaren.client.core.domain.settings.RoutingMode
import com.torvaren.client.core.domain.settings.TlsFingerprint
import com.torvaren.client.core.domain.settings.VpnProtocol
import com.torvaren.client.core.domain.settings.VpnSettings
import com.torvaren.client.core.storage.PerAppStore
import com.torvaren.client.core.storage.SettingsRepository
import com.torvaren.client.feature.settings.perapp.PerAppScreen
import com.torvaren.client.feature.settings.perapp.PerAppViewModel
import com.torvaren.client.feature.settings.routing.RoutingScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2400dp")
class SettingsScreensTest {
    /**
     * This rule has no activity of its own; content is attached to the activity built below.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Built when the test instance is created, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val repo = SettingsRepository(RuntimeEnvironment.getApplication())

    // The DataStore outlives one test in this process: each test starts from the defaults.
    @Before fun reset() = runBlocking { repo.update { VpnSettings() } }

    /** Leaves whatever is shown and opens [screen] afresh, as a new visit with a new view model. */
    private fun open(screen: @Composable () -> Unit) {
        activity.setContent { screen() }
        rule.waitForIdle()
    }

    // DataStore runs each edit's transform on the caller's (main) dispatcher: the main looper must turn while waiting.
    private fun until(check: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * Polls through until, so the main looper keeps turning while the test waits for a node.
     */
    private fun waitFor(m: SemanticsMatcher) = until { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Finds the field by its current text, so old must appear in exactly one editable node. With
     * done, the IME action is sent to the field that now holds new; the numeric fields are typed
     * this way and the DNS fields are not.
     */
    private fun typeInto(old: String, new: String, done: Boolean) =
        rule.onNode(hasSetTextAction() and hasText(old)).performScrollTo().performTextReplacement(new).also {
            if (done) rule.onNode(hasSetTextAction() and hasText(new)).performImeAction()
        }

    /**
     * Opens the row's chooser and clicks the option without scrolling.
     */
    private fun pick(row: String, option: String) { click(row); rule.onNodeWithText(option).performClick() }

    private fun settings() = runBlocking { repo.settings.first() }

    private fun awaitSettings(check: (VpnSettings) -> Boolean) = until { check(settings()) }

    /**
     * Twelve labels; each is clicked once, so every switch ends up opposite to its default.
     */
    private val switches = listOf(
        "Автоподключение при запуске", "Kill switch", "IPv6", "Свой DNS", "Защита от утечек DNS", "Блокировка рекламы",
        "Локальная сеть в обход VPN", "Российские сайты в обход VPN", "Автосмена сервера",
        "Блокировать трафик при обрыве", "Сбрасывать прокси при отключении", "Сохранять журнал",
    )

    @Test
    fun everySettingChangesIsClampedAndShowsAfterReopening() {
        open { SettingsScreen({}, {}, SettingsViewModel(repo)) }
        switches.forEach(::click)
        // Out-of-range values are clamped: 9000 for MTU becomes 1500, 1 for the health-check
        // interval becomes 5, and 10000 for the latency threshold becomes 5000. Each default value
        // ("1360", "30", "350") locates its field.
        typeInto("1360", "9000", done = true)
        typeInto("30", "1", done = true)
        typeInto("350", "10000", done = true)
        waitFor(hasText("1.1.1.1"))
        typeInto("1.1.1.1", "9.9.9.9", done = false)
        typeInto("8.8.8.8", "149.112.112.112", done = false)
        pick("Протокол", "WIREGUARD")
        pick("Режим DNS", "DoQ")
        pick("Режим маршрутизации", "По приложениям")
        pick("TLS-отпечаток", "Firefox")
        pick("Уровень журнала", "Отладка")
        // Every switch is flipped: the four in offByDefault become true and the rest become false.
        val expected = VpnSettings(
            defaultProtocol = VpnProtocol.WIREGUARD, autoConnectOnBoot = true, killSwitch = false, ipv6Enabled = true, mtu = 1500,
            dnsCustomEnabled = true, dnsMode = DnsMode.DOQ, dnsPrimary = "9.9.9.9", dnsSecondary = "149.112.112.112",
            blockDnsLeak = false, adBlockEnabled = false, routingMode = RoutingMode.PER_APP, bypassLan = false, bypassRu = false,
            autoFailover = false, healthcheckIntervalSec = 5, latencyThresholdMs = 5000, blockOnDisconnect = false,
            clearProxyOnStop = false, tlsFingerprint = TlsFingerprint.FIREFOX, logLevel = LogLevel.DEBUG, persistLogs = true,
        )
        awaitSettings { it == expected }

        // A new repository over the activity must read back what the first one wrote.
        open { SettingsScreen({}, {}, SettingsViewModel(SettingsRepository(activity))) }
        waitFor(hasText("9.9.9.9"))
        listOf("1500", "5", "5000", "149.112.112.112").forEach { rule.onNode(hasSetTextAction() and hasText(it)).assertExists() }
        listOf("WIREGUARD", "DoQ", "По приложениям", "Firefox", "Отладка").forEach { rule.onNodeWithText(it).assertExists() }
        val offByDefault = setOf("Автоподключение при запуске", "IPv6", "Свой DNS", "Сохранять журнал")
        // Switches that were off by default must now be on, and all the others off.
        switches.forEach { rule.onNode(hasText(it) and if (it in offByDefault) isOn() else isOff()).assertExists() }
    }

    @Test
    fun routingModeSwitchesAndLinksToPerApp() {
        // Counts calls to the per-app navigation callback.
        var perApp = 0
        open { RoutingScreen({}, { perApp++ }, SettingsViewModel(repo)) }
        // "По правилам" is selected by default.
        waitFor(hasText("По правилам") and isSelected())
        click("Весь трафик")
        click("Локальная сеть в обход VPN")
        // Clicking the LAN bypass turned it off, so it was on by default.
        awaitSettings { it.routingMode == RoutingMode.GLOBAL && !it.bypassLan }
        open { RoutingScreen({}, { perApp++ }, SettingsViewModel(repo)) }
        waitFor(hasText("Весь трафик") and isSelected())
        rule.onNode(hasText("Локальная сеть в обход VPN") and isOff()).assertExists()
        click("По приложениям")
        awaitSettings { it.routingMode == RoutingMode.PER_APP }
        click("Приложения")
        // One click on "Приложения" must call the callback exactly once.
        assertEquals(1, perApp)
    }

    @Test
    fun perAppSearchFindsInstalledAppAndSelectionsPersistPerMode() {
        // Installed before any PerAppStore is created in this test.
        FakeAndroidKeyStore.install()
        val pm = shadowOf(activity.packageManager)
        // Registers two packages with labels in the shadow package manager so the screen has apps
        // to list.
        listOf("org.example.maps" to "Карты Тест", "org.example.mail" to "Почта Тест").forEach { (pkg, label) ->
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        val store = PerAppStore(activity)
        open { PerAppScreen({}, PerAppViewModel(activity, store, repo)) }
        waitFor(hasText("Почта Тест"))
        // The lower-case query matches "Карты Тест", so the filter ignores case; the mail app must
        // then vanish.
        rule.onNode(hasSetTextAction()).performTextReplacement("карты")
        waitFor(hasText("карты"))
        until { rule.onAllNodes(hasText("Почта Тест")).fetchSemanticsNodes().isEmpty() }
        click("Карты Тест")
        // In the default mode, selecting an app adds it to the excluded set.
        until { store.excluded.value == setOf("org.example.maps") }
        click("Только выбранные")
        awaitSettings { it.perAppMode == PerAppMode.INCLUDE }
        // Replaces the query, again in a different case, to find the mail app.
        typeInto("карты", "Почта тест", done = false)
        click("Почта Тест")
        // Include-mode choices go to a separate set; the excluded set is left as it was.
        until { store.included.value == setOf("org.example.mail") }

        // A new store over the same context reads both sets back.
        val reopened = PerAppStore(activity)
        assertEquals(setOf("org.example.maps") to setOf("org.example.mail"), reopened.excluded.value to reopened.included.value)
        open { PerAppScreen({}, PerAppViewModel(activity, reopened, SettingsRepository(activity))) }
        // With the INCLUDE mode restored, one of the two apps is shown as selected.
        waitFor(hasText("1 из 2"))
        assertTrue(settings().perAppMode == PerAppMode.INCLUDE)
    }
}
