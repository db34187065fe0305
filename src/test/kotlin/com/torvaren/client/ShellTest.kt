package com.torvaren.client

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.storage.OnboardingStore
import com.torvaren.client.feature.auth.AuthViewModel
import com.torvaren.client.feature.auth.OnboardingViewModel
import com.torvaren.client.feature.auth.PendingVerificationsViewModel
import com.torvaren.client.feature.auth.TrialNoticeViewModel
import com.torvaren.client.feature.home.HomeViewModel
import com.torvaren.client.feature.locations.LocationsViewModel
import com.torvaren.client.feature.notifications.NotificationsViewModel
import com.torvaren.client.feature.ownkeys.OwnKeysViewModel
import com.torvaren.client.feature.profile.ProfileViewModel
import com.torvaren.client.feature.profile.PromotionsViewModel
import com.torvaren.client.feature.profile.StatsViewModel
import com.torvaren.client.feature.settings.SettingsViewModel
import com.torvaren.client.feature.settings.perapp.PerAppViewModel
import com.torvaren.client.feature.subscription.BuyViewModel
import com.torvaren.client.feature.subscription.DeviceAddonViewModel
import com.torvaren.client.feature.subscription.PromoViewModel
import com.torvaren.client.feature.subscription.ReferralViewModel
import com.torvaren.client.feature.subscription.SubscriptionViewModel
import com.torvaren.client.feature.support.SupportChatViewModel
import com.torvaren.client.feature.support.SupportCreateViewModel
import com.torvaren.client.feature.support.SupportListViewModel
import com.torvaren.client.navigation.AuthGateViewModel
import com.torvaren.client.update.AppUpdateViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "ru")
class ShellTest {
    /**
     * An empty rule launches no activity, so the tests start MainActivity themselves and the rule
     * finds its composition.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var backend: BackendStandIn
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun setUp() {
        // Installed first, so an AndroidKeyStore provider exists before any app code runs.
        FakeAndroidKeyStore.install()
        backend = BackendStandIn().start()
        System.setProperty("torvaren.api.base.url", backend.baseUrl)
    }

    @After fun tearDown() {
        scenarios.forEach { it.close() }
        System.clearProperty("torvaren.api.base.url")
        backend.stop()
    }

    /**
     * With an intent, its target is set to MainActivity, so callers pass only extras.
     */
    private fun launch(intent: Intent? = null) = (if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch<MainActivity>(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)))
        .also { scenarios += it }

    /**
     * Waits up to 15 s for a node whose text is exactly this string.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Walks the three onboarding pages, waiting for each page's text before clicking: Далее twice,
     * then Начать.
     */
    private fun finishOnboarding() {
        waitForText("Быстрый и надёжный VPN")
        rule.onNodeWithText("Далее").performClick()
        waitForText("Выберите локацию")
        rule.onNodeWithText("Далее").performClick()
        waitForText("Начать")
        rule.onNodeWithText("Начать").performClick()
        // Lets the move off onboarding settle before the caller checks the next screen.
        rule.waitForIdle()
    }

    @Test fun everyViewModelComesFromTheGraph() {
        // SupportChatViewModel reads its ticket id from the owner's arguments: the activity's extras here.
        val scenario = launch(Intent().putExtra("id", "t-1"))
        val got = mutableListOf<ViewModel>()
        // The activity's UI is replaced by a composition that only requests the ViewModels, with
        // the activity as their owner.
        scenario.onActivity {
            it.setContent {
                got += listOf(
                    hiltViewModel<AuthViewModel>(), hiltViewModel<OnboardingViewModel>(), hiltViewModel<PendingVerificationsViewModel>(),
                    hiltViewModel<TrialNoticeViewModel>(), hiltViewModel<HomeViewModel>(), hiltViewModel<LocationsViewModel>(),
                    hiltViewModel<NotificationsViewModel>(), hiltViewModel<OwnKeysViewModel>(), hiltViewModel<ProfileViewModel>(),
                    hiltViewModel<PromotionsViewModel>(), hiltViewModel<StatsViewModel>(), hiltViewModel<SettingsViewModel>(),
                    hiltViewModel<PerAppViewModel>(), hiltViewModel<BuyViewModel>(), hiltViewModel<DeviceAddonViewModel>(),
                    hiltViewModel<PromoViewModel>(), hiltViewModel<ReferralViewModel>(), hiltViewModel<SubscriptionViewModel>(),
                    hiltViewModel<SupportChatViewModel>(), hiltViewModel<SupportCreateViewModel>(), hiltViewModel<SupportListViewModel>(),
                    hiltViewModel<AuthGateViewModel>(), hiltViewModel<AppUpdateViewModel>(),
                )
            }
        }
        rule.waitForIdle()
        // 23 is the number of types requested above; distinct keeps a recomposition that appends
        // the list again from inflating the count.
        assertEquals(23, got.map { it::class }.distinct().size)
        // The injected notifier must be of a class whose name ends in SystemPushNotifier.
        scenario.onActivity { assertTrue(it.systemPushNotifier.javaClass.name.endsWith("SystemPushNotifier")) }
    }

    @Test fun splashThenOnboardingCompletesAndIsRemembered() {
        val first = launch()
        // The splash text appears before onboarding.
        waitForText("Загрузка…")
        finishOnboarding()
        // Onboarding asked for exactly one permission, POST_NOTIFICATIONS.
        first.onActivity { assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
        waitForText(getString(R.string.nav_home))
        // The flag is written (DataStore, on its own thread) alongside the move to Home, so it may land just after.
        rule.waitOffUi { runBlocking { OnboardingStore(ApplicationProvider.getApplicationContext()).completed.first() } }
        // Close and relaunch in the same process: Home must show, with no onboarding page.
        first.close()
        launch()
        waitForText(getString(R.string.nav_home))
        assertTrue(rule.onAllNodesWithText("Быстрый и надёжный VPN").fetchSemanticsNodes().isEmpty())
    }

    @Test fun bottomBarSwitchesTabsPoppingToHome() {
        val scenario = launch()
        // Onboarding shows only while it is not yet completed in this process's stores.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Быстрый и надёжный VPN").fetchSemanticsNodes().isNotEmpty() ||
            rule.onAllNodesWithContentDescription(getString(R.string.nav_profile)).fetchSemanticsNodes().isNotEmpty() }
        // Whichever appeared first decides: onboarding is walked through only if its first page is
        // up.
        if (rule.onAllNodesWithText("Быстрый и надёжный VPN").fetchSemanticsNodes().isNotEmpty()) finishOnboarding()
        waitForText(getString(R.string.nav_profile))
        // Each tab pops to Home, saving the stack above it: after Locations, Home, Locations the stack is Home, Locations.
        listOf(R.string.nav_locations, R.string.nav_home, R.string.nav_locations).forEach { tab(it); rule.waitForIdle() }
        // The first Back pops Locations to Home, so the activity stays.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        scenario.onActivity { assertTrue(!it.isFinishing) }
        // The second Back, from Home at the stack's root, finishes the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    /**
     * Tabs are matched by a content description equal to the nav string.
     */
    private fun tab(id: Int) = rule.onNodeWithContentDescription(getString(id)).performClick()

    /**
     * Reads from the app context, so the ru qualifier gives the same text the screens show.
     */
    private fun getString(id: Int): String = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)
}
