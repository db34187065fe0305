package com.torvaren.client.feature.subscription

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.waitFor
import com.torvaren.client.MainActivity
import com.torvaren.client.SignedInSession
import com.torvaren.client.feature.profile.formatEndDate
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.backend.Location
import stubs.backend.Payment
import com.torvaren.client.core.ui.R as UiR

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w400dp-h2000dp")
class SubscriptionFlowTest {
    private val backend = BackendStandIn()
    private val email = "buyer@example.com"
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val account get() = backend.state.account(email)!!

    /**
     * Lower order means outer rule, so its setup runs before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val signedIn = SignedInSession(backend, email)

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches substrings, so a label that carries a price suffix still counts as present.
     */
    private fun waitForText(text: String, present: Boolean = true) = rule.waitFor(hasText(text, substring = true), present)

    /**
     * Waits first, because the screen may still be loading the node the test wants to press.
     */
    private fun click(text: String) {
        waitForText(text)
        // onLast picks the last match when several nodes contain the same text.
        val node = rule.onAllNodes(hasText(text, substring = true)).onLast()
        // Not every node sits in a scrollable container, so a failed scroll is ignored and the
        // click is still tried.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * onNode needs exactly one editable field on screen; zero or several make the call fail.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun str(id: Int) = ctx.getString(id)

    private fun tab(name: String) {
        rule.waitFor(hasContentDescription(name))
        rule.onNode(hasContentDescription(name)).performClick()
    }

    /**
     * The 12-month tier appearing is the sign that the Buy screen has loaded its plans.
     */
    private fun openBuy() {
        tab(str(com.torvaren.client.R.string.nav_buy))
        waitForText("12 месяцев")
    }

    /** From the Buy screen: checkout in Russia with its card provider, then pay. */
    private fun checkout() {
        click(str(UiR.string.buy_cta_subscribe))
        click("Россия")
        waitForText("Карта (RU)")
        click("Оплатить")
    }

    /** Lets the 4-second status poll run [times] times. */
    private fun poll(times: Int) = repeat(times) {
        // Five seconds is more than the 4-second interval, so each round lets exactly one poll
        // tick fire before Compose settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        rule.waitForIdle()
    }

    /**
     * Reads under the state's monitor, like every other access in these tests; single() fails if
     * checkout made no payment or more than one.
     */
    private fun payment(): Payment = synchronized(backend.state) { backend.state.payments.values.single() }

    private fun loadedUrl(): String? {
        // Depth-first search of the view tree that returns the first WebView found, or null if
        // there is none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // lastLoadedUrl comes from Robolectric's WebView shadow; the result is null when no
        // WebView exists.
        return find(rule.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }
    }

    @Test fun plansAndTiersFollowTheChosenCountry() {
        openBuy()
        listOf("1 месяц", "3 месяца", "6 месяцев").forEach { rule.onNode(hasText(it)).assertExists() }
        // 1790 ₽ is the 12-month price that the discount test below reduces.
        waitForText("1790 ₽")
        click(str(UiR.string.buy_cta_subscribe))
        click("Германия")
        // The EU plan (EUR) replaces the rouble tiers, and the providers are those of Germany in euros.
        waitForText("29 €")
        waitForText("Карта (международная)")
        rule.onNode(hasText("1790 ₽", substring = true)).assertDoesNotExist()
        rule.onNode(hasText("Карта (RU)")).assertDoesNotExist()
        // Switching back to Russia has to restore both the rouble price and the Russian card
        // provider.
        click("Германия")
        click("Россия")
        waitForText("Карта (RU)")
        waitForText("1790 ₽")
    }

    @Test fun discountCodeLowersThePriceAndAnUnknownOneShowsItsError() {
        openBuy()
        // The stand-in sells no whitelist traffic (no WHITELIST location), so there is no gigabytes tab.
        rule.onNode(hasText(str(UiR.string.buy_tab_gigabytes))).assertDoesNotExist()
        // An unknown code comes first, so its error is shown before a valid code replaces it.
        type("NOPE")
        click("Применить")
        waitForText("Промокод на скидку не найден")
        type("SALE10")
        click("Применить")
        // SALE10 gives 20% on 12 months and 10% on the other tiers.
        waitForText("${str(UiR.string.buy_cta_subscribe)} · 1432 ₽")
        waitForText("179,10 ₽")
        waitForText("Скидка 20% по коду SALE10")
        checkout()
        waitForText("Итого к оплате · 1432 ₽")
        // The stored amount has to match the discounted total shown; the delta absorbs Double
        // rounding.
        assertEquals(1432.0, payment().amount, 0.001)
        // Back and the close button each leave the payment page for the Buy screen, one step back.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        waitForText("12 месяцев")
        checkout()
        waitForText("Итого к оплате")
        // Several nodes may carry this description, so the last one is taken.
        rule.onAllNodes(hasContentDescription("Закрыть")).onLast().performClick()
        rule.waitForIdle()
        waitForText("12 месяцев")
    }

    @Test fun gigabytePackagesShowWhenWhitelistIsSold() {
        // The new location is added under the state lock, before the Buy screen loads.
        synchronized(backend.state) {
            backend.state.locations += Location("loc-wl", "Россия", "RU", "127.0.0.1", null, "WHITELIST", "wl-1", true, "VLESS", "TCP", "REALITY", "www.example.com")
        }
        openBuy()
        click(str(UiR.string.buy_tab_gigabytes))
        waitForText("10 ГБ")
        listOf("50 ГБ", "100 ГБ", "600 ₽", str(UiR.string.buy_custom_gb)).forEach { waitForText(it) }
        waitForText("${str(UiR.string.buy_cta_gb)} · 150 ₽")
        // Picking a larger package has to update the button price from 150 ₽ to 1000 ₽.
        click("100 ГБ")
        waitForText("${str(UiR.string.buy_cta_gb)} · 1000 ₽")
    }

    @Test fun payingOpensThePageStaysPendingAndAPaidPaymentShowsSuccess() {
        openBuy()
        checkout()
        waitForText("Итого к оплате · 1790 ₽")
        val p = payment()
        // A Russian checkout of the default tier has to create a rouble subscription payment
        // through yookassa for 12 months.
        assertEquals(listOf("SUBSCRIPTION", "yookassa", "RUB"), listOf(p.kind, p.provider, p.currency))
        assertEquals(12, p.tierMonths)
        assertEquals("${backend.baseUrl}pay/${p.id}", loadedUrl())
        // Two poll rounds with nothing paid must leave the screen pending, with no success text.
        poll(2)
        waitForText("Итого к оплате")
        rule.onNode(hasText("Оплата прошла")).assertDoesNotExist()

        // The stand-in never bills: here the test plays the payment provider and the server's crediting.
        synchronized(backend.state) {
            // The status and the subscription extension change in one locked block, so the next
            // poll sees both together.
            Payment::class.java.getDeclaredField("status").apply { isAccessible = true }.set(p, "SUCCESS")
            backend.state.extend(account, 365, "ACTIVE")
        }
        // One poll round is enough for the app to see SUCCESS and show its success state.
        poll(1)
        waitForText("Оплата прошла")
        waitForText("12 месяцев")
        click(str(UiR.string.common_understand))
        tab(str(com.torvaren.client.R.string.nav_profile))
        waitForText("Действует до ${formatEndDate(account.subscription!!.endDate.toString())}")
    }

    @Test fun twoExtraDevicesBuildTheirPayment() {
        tab(str(com.torvaren.client.R.string.nav_profile))
        click("Мои устройства")
        click("Добавить устройство")
        waitForText("Новых мест")
        // One press of + raises the slot count to the two used in the price.
        click("+")
        click("3 месяца")
        // 2 slots × 3 months × 79 ₽.
        waitForText("Оплатить · 474 ₽")
        click("Оплатить · 474 ₽")
        click("Россия")
        waitForText("Карта (RU)")
        // The same price label sits on the pay button of both the device screen and the checkout,
        // so each press goes through click's last-match rule.
        click("Оплатить · 474 ₽")
        waitForText("Итого к оплате · 474 ₽")
        val p = payment()
        assertEquals(listOf("DEVICES", "RUB"), listOf(p.kind, p.currency))
        assertEquals(474.0, p.amount, 0.001)
        assertEquals(3, p.tierMonths)
        assertEquals("${backend.baseUrl}pay/${p.id}", loadedUrl())
        click("Закрыть")
        waitForText("Мои устройства")
    }

    @Test fun promoScreenActivatesATrialOnceAndRefusesASecondUse() {
        // Replaces the activity's content with PromoScreen alone; binding onBack to reset keeps
        // the screen shown after Готово, so a second code can be typed.
        rule.activity.setContent {
            val vm: PromoViewModel = hiltViewModel()
            PromoScreen(onBack = vm::reset, vm = vm)
        }
        type("trial")
        click("Активировать")
        waitForText("Пробный период 5 дней начислен.")
        assertEquals("TRIAL", account.subscription!!.status)
        click("Готово")
        // The same code in upper case is refused as already used, so codes match regardless of
        // case.
        type("TRIAL")
        click("Активировать")
        waitForText("Этот промокод уже активирован")
        rule.onNode(hasText("Промокод активирован")).assertDoesNotExist()
        // With no pack id the route is the bare path; an id is appended as a packId query
        // parameter.
        assertEquals("device_addon", deviceAddonRoute(null))
        assertEquals("device_addon?packId=p-1", deviceAddonRoute("p-1"))
    }
}
