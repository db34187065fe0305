package com.torvaren.client.feature.subscription

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.waitFor
import com.torvaren.client.waitOffUi
import com.torvaren.client.MainActivity
import com.torvaren.client.SignedInSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Account
import stubs.backend.BackendStandIn
import stubs.backend.Invite
import stubs.backend.Payout
import stubs.backend.RefCode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w400dp-h2000dp")
class ReferralTest {
    private val backend = BackendStandIn()
    private val email = "anna@example.com"
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Reads the referral data of the signed-in account on each access.
     */
    private val ref get() = backend.state.account(email)!!.referral

    /** Signed in, with 1500 ₽ on the balance, one code with one invite and 27 payouts. */
    @get:Rule(order = 0) val signedIn = SignedInSession(backend, email) {
        synchronized(backend.state) {
            ref.balance = 1500.0
            // The 10 passed here is the trial length shown later as "10 дн.". The invite's e-mail
            // appears masked in the code details.
            ref.codes += RefCode("rc-1", "ANNA2024", "Канал", 10).apply { invites += Invite("inv-1", Account("u-9", "boris@example.com", "ID9")) }
            // Seeds 27 payouts, from "Выплата 1" to "Выплата 27", enough to need several pages.
            ref.payouts += (1..27).map { Payout("p$it", "RECURRING", 10.0, 0, "Выплата $it") }
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches exact text, so "Выплата 1" does not count "Выплата 10".
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun waitForText(text: String, present: Boolean = true) = rule.waitFor(hasText(text), present)
    /**
     * Labels such as a code can appear more than once; this clicks the last match in tree order.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()
    /**
     * Finds the field whose content description equals the hint.
     */
    private fun type(hint: String, text: String) = rule.onNode(hasSetTextAction() and hasContentDescription(hint)).performTextReplacement(text)

    private fun openReferrals() {
        rule.waitFor(hasContentDescription("Профиль"))
        rule.onNodeWithContentDescription("Профиль").performClick()
        waitForText("Реферальная программа")
        click("Реферальная программа")
        waitForText("Начисления")
    }

    @Test fun overviewCodesCreateDeactivateAndDetails() {
        openReferrals()
        waitForText("1500 ₽")
        waitForText("ANNA2024")
        waitForText("Друг получит 10 дн. пробного периода")
        waitForText("https://t.me/SampleService_bot?start=ref_ANNA2024")
        rule.onNodeWithContentDescription("QR-код: Промокод").performClick()
        rule.waitFor(hasContentDescription("QR-код"))
        click("Создать код")
        // "friends" is stored as "FRIENDS", and the new code comes first in the list.
        type("Свой код (необязательно)", "friends")
        type("Метка (необязательно)", "Для друзей")
        click("Создать")
        waitForText("Для друзей")
        assertEquals(listOf("FRIENDS", "ANNA2024"), synchronized(backend.state) { ref.codes.map { it.code } })

        click("FRIENDS")
        click("Отключить код")
        waitForText("Неактивен")
        assertFalse(synchronized(backend.state) { ref.codes.first { it.code == "FRIENDS" }.isActive })

        click("ANNA2024")
        waitForText("b***@example.com")
        waitForText("ANNA2024")
    }

    /**
     * The first page ends at 5, the next load reaches 20, and the last reaches 27 and removes the
     * button. Each exact count of 1 proves that no payout is repeated.
     */
    @Test fun feedPagesTwiceWithoutRepeatsAlsoAfterARefresh() {
        openReferrals()
        waitForText("Выплата 5")
        assertEquals(0, count("Выплата 6"))
        click("Загрузить ещё")
        waitForText("Выплата 20")
        (1..20).forEach { assertEquals("Выплата $it", 1, count("Выплата $it")) }
        assertEquals(0, count("Выплата 21"))
        click("Загрузить ещё")
        waitForText("Выплата 27")
        (1..27).forEach { assertEquals("Выплата $it", 1, count("Выплата $it")) }
        assertEquals(0, count("Загрузить ещё"))

        // A refresh reloads only the first page, so "Выплата 6" disappears and paging starts over.
        rule.onNodeWithContentDescription("Обновить").performScrollTo().performClick()
        waitForText("Выплата 6", present = false)
        waitForText("Загрузить ещё") // shown again once the first page has reloaded
        click("Загрузить ещё")
        waitForText("Выплата 20")
        (1..20).forEach { assertEquals("Выплата $it", 1, count("Выплата $it")) }
    }

    @Test fun convertingRublesToDaysLowersTheBalance() {
        openReferrals()
        click("Обменять на дни")
        // Here 100 ₽ gives 10 days, and 1500 − 100 leaves 1400.
        type("Сумма, ₽", "100")
        click("Обменять")
        waitForText("Зачислено 10 дней подписки")
        waitForText("1400 ₽")
        assertEquals(1400.0, synchronized(backend.state) { ref.balance }, 0.001)
    }

    @Test fun withdrawalIsCreatedListedCancelledAndOneAboveTheBalanceRefused() {
        openReferrals()
        click("Вывести")
        waitForText("Доступно к выводу: 1500 ₽")
        // Requesting 600 of 1500 leaves 900 available; a card number makes the method "CARD".
        type("Сумма, ₽", "600")
        type("Номер карты", "4111 1111 1111 1111")
        type("Контакт для связи (Telegram или e-mail)", "@anna")
        click("Отправить заявку")
        waitForText("На рассмотрении")
        waitForText("Доступно к выводу: 900 ₽")
        assertEquals("CARD", synchronized(backend.state) { ref.withdrawals.single().method })

        // Cancelling returns the 600 to the available amount.
        click("Отменить заявку")
        waitForText("Отменена")
        waitForText("Доступно к выводу: 1500 ₽")

        // 5000 exceeds 1500 and is refused. The cancelled request still counts, so the size stays
        // at 1.
        type("Сумма, ₽", "5000")
        type("Номер карты", "4111 1111 1111 1111")
        click("Отправить заявку")
        waitForText("Недостаточно средств: на балансе 1500.0 ₽")
        assertEquals(1, synchronized(backend.state) { ref.withdrawals.size })
    }

    @Test fun aNewPayoutReachesASystemNotification() {
        // Grants POST_NOTIFICATIONS for the notification checks.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openReferrals()
        waitForText("Выплата 1")
        // Inserted at index 0 as the newest entry, with no description.
        synchronized(backend.state) { ref.payouts.add(0, Payout("p-new", "SINGLE_BONUS", 150.0, 0, null)) }
        rule.onNodeWithContentDescription("Обновить").performClick()
        waitForText("Первая покупка приглашённого")
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The notification arrives asynchronously, hence the long wait. single() also proves that
        // the 27 seeded payouts raised no notification.
        rule.waitUntil(15_000) { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("💰 Начисление", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("+150 ₽ — первая покупка приглашённого", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("referrals", n.channelId)
    }

    @Test fun theFirstPayoutAfterAnEmptyFeedIsAnnounced() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        synchronized(backend.state) { ref.payouts.clear() }
        openReferrals()
        waitForText("1500 ₽")
        // A payout of 0 rubles with 7 days; it is the first entry after an empty feed.
        synchronized(backend.state) { ref.payouts.add(Payout("p-days", "DAYS_BONUS", 0.0, 7, null)) }
        rule.onNodeWithContentDescription("Обновить").performClick()
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        rule.waitOffUi { nm.allNotifications.isNotEmpty() }
        assertEquals("🎁 Бонус к подписке", nm.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }
}
