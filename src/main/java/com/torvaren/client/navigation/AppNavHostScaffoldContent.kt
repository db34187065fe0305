/*
 * Builds the app shell and its navigation graph. AppNavHostSlot wraps content in a themed Scaffold
 * and hands it padding, which AppNavHostContent applies to a NavHost that starts at splash. The
 * entry flow runs splash, then onboarding, then Home, and both splash and onboarding are removed
 * from the back stack as they are left. All other destinations are registered in one builder
 * block, and most receive the shared controller so they can navigate or pop on their own.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.torvaren.client.feature.auth.ROUTE_SPLASH
import com.torvaren.client.feature.auth.onboardingScreen
import com.torvaren.client.feature.auth.splashScreen
import com.torvaren.client.feature.auth.welcomeAuthScreen
import com.torvaren.client.feature.profile.promotionsScreen
import com.torvaren.client.feature.support.supportChatRoute
import com.torvaren.client.feature.support.supportGraph
import com.torvaren.client.ui.theme.Easings

/**
 * The Scaffold around the graph: theme colours, the caller's bottom bar, and the inner padding handed
 * to the content. Screens pad for the system bars themselves.
 */
@Composable
internal fun AppNavHostSlot(
    modifier: Modifier,
    bottomBar: @Composable () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Zero content insets mean the padding passed to content is only the bottom bar's height;
    // otherwise the Scaffold would add system-bar padding on top of what screens apply.
    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
        bottomBar = bottomBar,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        content = content,
    )
}

/**
 * Hosts the whole app's navigation graph. Each route's body is its per-route file.
 */
@Composable
internal fun AppNavHostContent(
    modifier: Modifier,
    navController: NavHostController,
    innerPadding: PaddingValues,
) {
          // Forward entries fade and rise in after a 60 ms delay, so the 90 ms exit fade is mostly
          // done first; the slide starts one sixteenth of the height below, e.g. 100 px for a 1600
          // px tall host. Back navigation only cross-fades.
          NavHost(
              navController = navController,
              startDestination = ROUTE_SPLASH,
              modifier = modifier.padding(innerPadding),
              enterTransition = {
                fadeIn(tween(250, 60, easing = Easings.decelerate)) +
                    slideInVertically(tween(250, 60, easing = Easings.decelerate)) { full ->
                      full / 16
                    }
              },
              exitTransition = {
                fadeOut(tween(90, easing = Easings.accelerate))
              },
              popEnterTransition = {
                fadeIn(tween(250, easing = Easings.decelerate))
              },
              popExitTransition = {
                fadeOut(tween(120, easing = Easings.accelerate))
              },
          ) {
            // Splash is popped inclusively so it is never revisited with Back.
            splashScreen { navController.navigate("onboarding") { popUpTo("splash") { inclusive = true } } }
            onboardingScreen {
              // The route check makes the callback act only while onboarding is the current
              // destination, so a repeat call after leaving it does not push Home a second time.
              if (navController.currentDestination?.route == "onboarding") {
                navController.navigate(TopRoute.Home.route) {
                  popUpTo("onboarding") { inclusive = true }
                }
              }
            }
            // Both outcomes just pop, returning to whichever screen opened the auth screen.
            welcomeAuthScreen(
                navController,
                onLoggedIn = { navController.popBackStack() },
                onCreateAccount = { navController.popBackStack() },
            )
            composable(TopRoute.Home.route) { with(HomeRouteContent(navController)) { Content(it) } }
            composable(TopRoute.Locations.route) { with(LocationsRouteContent(navController)) { Content(it) } }
            composable("settings") { SettingsRoute(navController)(this, it) }
            composable("routing") { RoutingRoute(navController)(this, it) }
            composable("perapp") { with(PerAppRouteContent(navController)) { Content(it) } }
            composable(TopRoute.Subscription.route) { SubscriptionRouteContent(navController).run { invoke(it) } }
            // amount has no declared type, so Navigation treats it as a string.
            composable("payment_web/{amount}") { AppNavHostPaymentEntry(navController)(this, it) }
            // For example, payment/basic/12/9.99/EUR yields planId basic, months 12 as an Int, and
            // total and currency as strings.
            composable("payment/{planId}/{months}/{total}/{currency}", arguments = paymentArguments) { PaymentRoute(navController)(this, it) }
            // Called directly in the graph builder rather than wrapped in composable, like the
            // other bare Route calls below.
            DeviceAddonRoute(navController)
            composable("promo") { PromoRoute(navController)(this, it) }
            composable(TopRoute.Profile.route) { AppNavHostProfileEntry(navController)(this, it) }
            LanguageRoute(navController)
            ThemeRoute(navController)
            composable("traffic") { TrafficUsageRoute(navController)(this, it) }
            promotionsScreen(onBack = { navController.popBackStack() })
            DevicesRoute(navController)
            composable("referrals") { ReferralRouteContent(navController)(this, it) }
            composable("withdraw") { WithdrawalRouteContent(navController)(this, it) }
            // The deep link lets an external intent with the matching URI open inbox directly, in
            // addition to in-app navigation by route.
            composable("inbox", deepLinks = listOf(navDeepLink { uriPattern = "torvaren://inbox" })) { with(InboxRouteContent(navController)) { Content(it) } }
            // popUpTo support without inclusive clears any earlier chat above the support
            // destination, so moving between chats leaves only support beneath the new one.
            supportGraph(onBack = { navController.popBackStack() }, onNavigateChat = { id -> navController.navigate(supportChatRoute(id)) { popUpTo("support") } }, onTopup = {})
          }
}

// months is an IntType argument, so a non-numeric segment does not match the payment route.
internal val paymentArguments = listOf(
    navArgument("planId") { type = NavType.StringType },
    navArgument("months") { type = NavType.IntType },
    navArgument("total") { type = NavType.StringType },
    navArgument("currency") { type = NavType.StringType },
)
