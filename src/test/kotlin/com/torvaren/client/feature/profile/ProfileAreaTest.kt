package com.torvaren.client.feature.profile

import android.app.LocaleManager
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.waitFor
import com.torvaren.client.MainActivity
import com.torvaren.client.SignedInSession
import com.torvaren.client.core.storage.AvatarStore
import com.torvaren.client.ui.theme.AppTheme
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.DarkPalette
import com.torvaren.client.ui.theme.LightPalette
import com.torvaren.client.ui.theme.ThemeMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.backend.Device
import stubs.backend.StandInState
import stubs.backend.Usage

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-rRU-w400dp-h2000dp")
class ProfileAreaTest {
    private val backend = BackendStandIn()
    private val email = "anna@example.com"
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val account get() = backend.state.account(email)!!

    /**
     * The lower order makes this the outer rule, so the setup block runs before MainActivity is
     * launched. It passes 30 and "ACTIVE" to extend for the signed-in account.
     */
    @get:Rule(order = 0) val signedIn = SignedInSession(backend, email) {
        synchronized(backend.state) { backend.state.extend(account, 30, "ACTIVE") }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches substrings, so a label can be found by its prefix; present = false waits for the
     * text to disappear.
     */
    private fun waitForText(text: String, present: Boolean = true) = rule.waitFor(hasText(text, substring = true), present)

    /**
     * Scrolls first because controls can sit below the visible part of the profile column.
     * performScrollTo fails on nodes that have no scrollable parent, which is why tap exists.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Taps in a sheet or the promotions pager, which do not scroll. */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Waits for the navigation item before clicking it because the activity may still be loading.
     * The e-mail then serves as the sign that the profile has loaded.
     */
    private fun openProfile() {
        rule.waitFor(hasContentDescription("Профиль"))
        rule.onNodeWithContentDescription("Профиль").performClick()
        waitForText(email)
    }

    /**
     * onNode requires exactly one editable node, so this works only while a single text field is
     * shown.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * Uses the screen's own formatEndDate, so the expected text follows the same formatting rules.
     */
    private fun date(i: Instant) = formatEndDate(i.toString())

    @Test fun profileShowsUserAndPlan() {
        openProfile()
        waitForText("Стандарт")
        waitForText("Действует до ${date(account.subscription!!.endDate)}")
        rule.onNodeWithText("ID ${account.id}").assertExists()
    }

    @Test fun choosingAnAvatarPersists() {
        openProfile()
        rule.onNodeWithContentDescription("Выбрать аватар").performClick()
        rule.onNodeWithContentDescription("Аватар 3").performClick()
        rule.waitFor(hasContentDescription("Выбрать аватар"), present = false)
        // "Аватар 3" is stored as index 2, so the stored index is zero-based.
        assertEquals(2, runBlocking { AvatarStore(ctx).selectedIndex.first() })
        // After recreation, the avatar's description is looked up again, so the choice must come
        // from storage and not from the old activity.
        rule.activityRule.scenario.recreate()
        openProfile()
        rule.onNodeWithContentDescription("Аватар 3").assertExists()
    }

    @Test fun devicesListBothAndRemovingOneUpdatesTheList() {
        // The account already holds one device, so after this addition the screen should show "2
        // из 3".
        synchronized(backend.state) { account.devices += Device("d-tab", "uuid-2", "Galaxy Tab", "android", "00ABCD") }
        openProfile()
        click("Мои устройства")
        waitForText("Galaxy Tab")
        rule.onNodeWithText("Pixel 8").assertExists()
        rule.onNodeWithText("Это устройство").assertExists()
        rule.onNodeWithText("2 из 3").assertExists()
        // onNodeWithText fails on several matches, so exactly one unlink button must be shown; the
        // current device's row is the one that remains.
        click("Отвязать")
        waitForText("Galaxy Tab", present = false)
        rule.onNodeWithText("1 из 3").assertExists()
        assertEquals(listOf("Pixel 8"), synchronized(backend.state) { account.devices.map { it.name } })
        click("Добавить устройство")
        waitForText("Дополнительные устройства")
    }

    @Test fun switchingLanguageChangesTheUiAndSurvivesARestart() {
        openProfile()
        click("Язык")
        waitForText("Язык интерфейса приложения")
        click("🇬🇧  English")
        val locales = ctx.getSystemService(LocaleManager::class.java)!!.applicationLocales
        // Picking English must store "en" as the per-app locale.
        assertEquals("en", locales.toLanguageTags())
        // The system's part: it applies the stored per-app locale to the restarted activity.
        RuntimeEnvironment.setQualifiers("+en")
        rule.activityRule.scenario.recreate()
        waitForText("App interface language")
        rule.onNode(hasText("🇬🇧  English") and isSelected()).assertExists()
        // AppCompat reports the same locale that LocaleManager stored.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("Log out")
    }

    @Test fun switchingThemeRecolours() {
        openProfile()
        // Before any choice, Brand resolves to the dark palette.
        assertEquals(DarkPalette.background, Brand.background)
        click("Тема")
        click("Светлая")
        rule.onNode(hasText("Светлая") and isSelected()).assertExists()
        assertEquals(ThemeMode.LIGHT, AppTheme.mode)
        assertEquals(LightPalette.background, Brand.background)
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        // AppTheme.mode still holds LIGHT after the activity is rebuilt.
        assertEquals(ThemeMode.LIGHT, AppTheme.mode)
        click("Как в системе")
        rule.onNode(hasText("Как в системе") and isSelected()).assertExists()
    }

    @Test fun trafficStatsShowTheWeekFromTheStandIn() {
        // Both sessions end at noon UTC today, so they fall inside the current week whatever the
        // time of the run.
        val end = LocalDate.now(ZoneOffset.UTC).atTime(12, 0).toInstant(ZoneOffset.UTC)
        synchronized(backend.state) {
            // 3 GB plus GB / 2 gives the expected weekly total of 3.5. This session lasts 5400 s,
            // which is 1 h 30 min, the duration the test looks for.
            account.usage += Usage("loc-nl", 3 * StandInState.GB, "s1", end.minusSeconds(5400), end)
            account.usage += Usage("loc-nl", StandInState.GB / 2, "s2", end.minusSeconds(600), end)
        }
        openProfile()
        click("Статистика")
        waitForText("ВСЕГО ЗА НЕДЕЛЮ")
        // Formats with the default locale instead of a literal, so the decimal separator matches
        // the one the screen uses.
        waitForText("%.1f".format(3.5))
        rule.onNodeWithText("1ч 30м").assertExists()
        // Two Usage records were added, and "2" is expected among the figures.
        rule.onNodeWithText("2").assertExists()
    }

    @Test fun promotionsOpen() {
        openProfile()
        click("Акции")
        waitForText("Год со скидкой 20%")
        // Uses tap because the promotions pager does not scroll. The e-mail is then expected to be
        // shown again.
        tap("Купить")
        waitForText(email)
    }

    @Test fun promoCodeAndVoucherRedeemAndWrongCodesShowTheirErrors() {
        openProfile()
        click("Промокод")
        type("NOPE")
        tap("Применить")
        // An unknown code shows an error and leaves the field in place for another try.
        waitForText("Кажется, такого промокода нет")
        type("BONUS7")
        tap("Применить")
        waitForText("Активирован пробный период на 7 дней")
        // Once the code succeeds, the apply button is gone.
        waitForText("Применить", present = false)
        // The end date is read after redemption, so it reflects the extended subscription.
        waitForText("Действует до ${date(account.subscription!!.endDate)}")

        click("Ваучер")
        type("VCH-9999-WRONG")
        tap("Активировать")
        waitForText("Ваучер не найден")
        type("VCH-0001-TEST")
        tap("Активировать")
        waitForText("Подписка активна до")
        rule.onNodeWithText("Подписка активна до ${date(account.subscription!!.endDate)}").assertExists()
        // Only the voucher that succeeded is recorded as used; the wrong one leaves no trace.
        assertEquals(setOf("VCH-0001-TEST"), backend.state.usedVouchers)
    }
}
