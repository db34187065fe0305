package com.torvaren.client.feature.support

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.waitFor
import com.torvaren.client.waitOffUi
import com.torvaren.client.MainActivity
import com.torvaren.client.SignedInSession
import com.torvaren.client.feature.notifications.NotificationsRepository
import com.torvaren.client.feature.notifications.NotificationsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SupportInboxTest {
    private val backend = BackendStandIn()
    private val email = "sup@example.com"
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val account get() = backend.state.account(email)!!

    /**
     * Order 0 puts the session in place before the compose rule at order 1 launches the activity.
     */
    @get:Rule(order = 0) val signedIn = SignedInSession(backend, email)

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** A message in the chat, not the text still in the input field. */
    private fun sent(text: String) = hasText(text, substring = true) and !hasSetTextAction()

    private fun waitForText(text: String, present: Boolean = true) = rule.waitFor(hasText(text, substring = true), present)

    private fun open(description: String) {
        rule.waitFor(hasContentDescription(description))
        rule.onNodeWithContentDescription(description).performClick()
    }

    /**
     * Fields are found by content description, so the subject, body and chat message inputs are
     * told apart.
     */
    private fun type(field: String, text: String) = rule.onNode(hasContentDescription(field)).performTextReplacement(text)

    private fun unreadOnServer() = synchronized(backend.state) { account.notifications.count { it.readAt == null } }

    /**
     * ViewModelProvider on the activity returns the instance already held in the activity's store,
     * or creates one there, so it is the same one the activity-scoped screens get.
     */
    private fun inboxVm() = ViewModelProvider(rule.activity)[NotificationsViewModel::class.java]

    /** One inbox reload of the app's shared repository, run here and now rather than on the 60 s poll. */
    private fun reload(vm: NotificationsViewModel) = runBlocking {
        (NotificationsViewModel::class.java.getDeclaredField("repo").apply { isAccessible = true }.get(vm) as NotificationsRepository).refreshOnce()
    }

    /** The server's count changes first; a reload started before that may land late, so one more reload settles the app's count. */
    private fun unreadFollows(vm: NotificationsViewModel, n: Int) {
        rule.waitOffUi { unreadOnServer() == n }
        reload(vm)
        rule.waitOffUi { vm.unread.value == n }
    }

    @Test fun createTicketSeeItAndChat() {
        open("Поддержка")
        waitForText("Обращений пока нет")
        rule.onNodeWithText("Новое обращение").performClick()
        // An empty subject keeps the form invalid: sending does nothing.
        type("Опишите проблему", "Не могу подключиться к серверу")
        // Only the body is filled in, so this press must leave the account with no tickets.
        rule.onNodeWithText("Отправить").performClick()
        rule.waitForIdle()
        assertTrue(synchronized(backend.state) { account.tickets.isEmpty() })
        type("Тема", "Нет соединения")
        rule.onNodeWithText("Отправить").performClick()
        // The new ticket opens in the chat with the stand-in's reply.
        waitForText("Мы получили ваше обращение")
        // Back returns from the chat to the ticket list, where the new subject must be listed.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Нет соединения")
        rule.onNodeWithText("Нет соединения").performClick()
        waitForText("Мы получили ваше обращение")
        listOf("Первое сообщение", "Второе сообщение").forEach { msg ->
            type("Сообщение", msg)
            rule.onNodeWithContentDescription("Отправить").performClick()
            rule.waitFor(sent(msg))
        }
        val tops = listOf("Не могу подключиться к серверу", "Мы получили ваше обращение", "Первое сообщение", "Второе сообщение")
            .map { t -> rule.onNode(sent(t)).fetchSemanticsNode().boundsInRoot.top }
        // Equal to its sorted copy only if the four messages are laid out top to bottom in the
        // order they were written.
        assertEquals(tops.sorted(), tops)
        assertEquals(listOf("USER", "SUPPORT", "USER", "USER"), synchronized(backend.state) { account.tickets.single().messages.map { it.authorType } })
    }

    @Test fun inboxReadsOneThenAllAndOpensTicket() {
        // Creates the ticket through the API instead of the UI; getValue throws if the response
        // has no id.
        val ticketId = signedIn.post("api/client/support", """{"subject":"Оплата","body":"Не прошла оплата"}""").getValue("id")
        synchronized(backend.state) { backend.state.notify(account, "Акция", "Скидка 20%") }
        val vm = inboxVm()
        // The app's count must reach 3 before the inbox opens, so every later count starts from a
        // known value.
        rule.waitOffUi { vm.unread.value == 3 }
        open("Уведомления")
        waitForText("Акция")
        waitForText("Ответ поддержки")
        // Tapping an item marks it read: one fewer unread, and the item leaves the list.
        rule.onNodeWithText("Акция").performClick()
        unreadFollows(vm, 2)
        waitForText("Акция", present = false)
        // The support reply points to its ticket: the tap reads it and opens the chat above the inbox.
        rule.onNodeWithText("Ответ поддержки").performClick()
        waitForText("Не прошла оплата")
        unreadFollows(vm, 1)
        // Every support message on that ticket must now have readAt set; user messages are exempt.
        assertTrue(synchronized(backend.state) { account.tickets.single { it.id == ticketId }.messages.all { it.authorType == "USER" || it.readAt != null } })
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("очистить всё")
        // Clearing all must bring both the server and the app to zero and show the empty state.
        rule.onNodeWithText("очистить всё").performClick()
        unreadFollows(vm, 0)
        waitForText("Уведомлений пока нет")
    }

    @Test fun newNotificationBecomesSystemNotificationOpeningInbox() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted before the notifier starts, so it is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The activity starts the notifier once per process; this test's app graph is new, so start its notifier here.
        rule.runOnUiThread { rule.activity.systemPushNotifier.start() }
        val vm = inboxVm()
        // Waits for the first inbox load, so the notification added next arrives in a later
        // reload.
        rule.waitOffUi { vm.items.value.isNotEmpty() }
        rule.waitForIdle()
        synchronized(backend.state) { backend.state.notify(account, "Новый сервер", "Финляндия уже доступна") }
        reload(vm)
        val manager = app.getSystemService(NotificationManager::class.java)
        // Matched by title, because the shadow manager may hold other notifications.
        fun posted() = shadowOf(manager).allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Новый сервер" }
        rule.waitOffUi { posted() != null }
        // savedIntent is the intent wrapped in the notification's PendingIntent.
        val tap = shadowOf(posted()!!.contentIntent).savedIntent
        assertEquals("torvaren://inbox", tap.dataString)
        // The deep link has to resolve to MainActivity through the package manager.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
        // The tap recreates the activity (standard launch mode, CLEAR_TOP); seeing NEW_TASK, the graph restarts the task
        // with CLEAR_TASK added, and the system starts MainActivity with that intent.
        rule.activityRule.scenario.close()
        // Launches with the tap's intent plus CLEAR_TASK, as the system would; use closes this
        // scenario when the block ends.
        ActivityScenario.launch<MainActivity>(Intent(tap).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setClass(app, MainActivity::class.java)).use {
            waitForText("очистить всё")
            waitForText("Новый сервер")
        }
    }
}
