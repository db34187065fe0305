package com.torvaren.client.navigation

import android.net.Uri
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.torvaren.client.R
import com.torvaren.client.feature.auth.onboardingScreen
import com.torvaren.client.feature.auth.splashScreen
import com.torvaren.client.feature.auth.welcomeAuthScreen
import com.torvaren.client.feature.profile.promotionsScreen
import com.torvaren.client.feature.support.supportChatRoute
import com.torvaren.client.feature.support.supportGraph
import com.torvaren.client.ui.theme.Easings

/**
 * Hosts the whole app's navigation graph inside a Scaffold whose bottom bar is shown or hidden by
 * the caller via showBar.
 */
@Composable
internal fun AppNavHostScaffoldContent(
    currentDest: NavDestination?,
    showBar: Boolean,
    navController: NavHostController,
) {
    // The launch route gets the brand background so it matches the launch screen; every other
    // route uses the theme background.
    Scaffold(
        containerColor =
            when (currentDest?.route) {
              "launch" -> colorResource(R.color.brand_background)
              else -> MaterialTheme.colorScheme.background
            },
        contentColor = MaterialTheme.colorScheme.onBackground,
        bottomBar =
            { AppNavHostBarContent(showBar = showBar, currentDest = currentDest, navController = navController) }) { innerPadding ->
          NavHost(
              navController = navController,
              startDestination = "launch",
              modifier = Modifier.padding(innerPadding),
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
            // Launch removes itself from the back stack so Back from onboarding leaves the app
            // instead of returning to launch.
            launchScreen { navController.navigate("onboarding") { popUpTo("launch") { inclusive = true } } }
            // Same as launch: splash is popped inclusively so it is never revisited with Back.
            splashScreen { navController.navigate("onboarding") { popUpTo("splash") { inclusive = true } } }
            onboardingScreen {
              // Only navigates while onboarding is still current, so a second completion callback
              // cannot push Home twice or pop the wrong entry.
              if (navController.currentDestination?.route == "onboarding") {
                navController.navigate(TopRoute.Home.route) {
                  popUpTo("onboarding") { inclusive = true }
                }
              }
            }
            welcomeAuthScreen(
                navController,
                onLoggedIn = { navController.popBackStack() },
                onCreateAccount = { navController.popBackStack() },
            )
            composable(TopRoute.Home.route) {
              HomeScreen(
                  onNavigateLocations = { navController.navigate(TopRoute.Locations.route) },
                  onConnected = { navController.navigate(TopRoute.Profile.route) },
              )
            }
            composable(TopRoute.Locations.route) {
              LocationsScreen(onDone = { navController.navigateUp() })
            }
            composable(TopRoute.Subscription.route) {
              SubscriptionScreen(
                  onOpenPayment = { total, months, pid, curr ->
                    navController.navigate("payment_web/${Uri.encode(total ?: "")}")
                  },
                  onOpenPaymentProvider = { url ->
                    navController.navigate("payment_web/${Uri.encode(url)}")
                  },
              )
            }
            // The single string argument carries whatever the caller passes, either a total or a
            // provider URL. Callers Uri.encode it so slashes and query characters stay inside one
            // path segment.
            composable(
                route = "payment_web/{amount}",
                arguments = listOf(navArgument("amount") { type = NavType.StringType }),
            ) { backStackEntry ->
              PaymentWebScreen(
                  did = backStackEntry.arguments?.getString("amount") ?: "",
                  onFinished = {
                    navController.navigate(TopRoute.Profile.route) {
                      // Drops Subscription, payment and webview entries but keeps Home below
                      // Profile, so Back from Profile lands on Home.
                      popUpTo(TopRoute.Home.route) { inclusive = false }
                      // Reuses Profile if it is already on top instead of stacking a second copy.
                      launchSingleTop = true
                    }
                  },
              )
            }
            composable(TopRoute.Profile.route) {
              ProfileScreen(
                  onNavigateLanguage = { navController.navigate("language") },
                  onNavigateTheme = { navController.navigate("theme") },
                  onNavigatePromotions = { navController.navigate("promotions") },
                  onNavigateSubscription = { navController.navigate(TopRoute.Subscription.route) },
                  onNavigateTraffic = { navController.navigate("traffic") },
                  onNavigateSettings = { navController.navigate("settings") },
                  onNavigateSupport = { navController.navigate("support") },
                  onNavigateDevices = { navController.navigate("devices") },
              )
            }
            composable("devices") {
              DevicesScreen(
                  onBack = { navController.popBackStack() },
                  onAddDevice = {
                    navController.navigate("device_addon") {
                      // A repeated tap while device_addon is on top does not push a duplicate
                      // screen.
                      launchSingleTop = true
                    }
                  },
              )
            }
            composable(
                route = "device_addon?packId={packId}",
                arguments =
                    listOf(
                        navArgument("packId") {
                          type = NavType.StringType
                          // The packId query parameter is optional; without it the argument is
                          // null.
                          nullable = true
                          defaultValue = null
                        }
                    ),
            ) {
              // The orderId passed here fills the planId slot of the payment route. Total and
              // currency are encoded because they may contain reserved characters.
              DeviceAddonScreen(
                  onBack = { navController.popBackStack() },
                  onPurchaseSnapshot = { orderId, total, months, pid, curr ->
                    navController.navigate(
                        "payment/${Uri.encode(orderId)}/$months/${Uri.encode(total)}/${Uri.encode(curr)}"
                    ) {
                      launchSingleTop = true
                    }
                  },
                  onOpenPaymentProvider = { navController.navigate("payment_web/${it}") {} },
              )
            }
            composable("language") { LanguageScreen(onBack = { navController.popBackStack() }) }
            composable("theme") { ThemeScreen(onBack = { navController.popBackStack() }) }
            promotionsScreen(onBack = { navController.popBackStack() })
            composable("referrals") { ReferralsScreen(onBack = { navController.popBackStack() }) }
            composable("withdraw") { WithdrawScreen(onBack = { navController.popBackStack() }) }
            composable("routing") { RoutingScreen(onBack = { navController.popBackStack() }) }
            composable("promo") { PromoRedeemScreen(onBack = { navController.popBackStack() }) }
            // months is an IntType argument, so a non-numeric segment does not match this route.
            composable(
                route = "payment/{planId}/{months}/{total}/{currency}",
                arguments =
                    listOf(
                        navArgument("planId") { type = NavType.StringType },
                        navArgument("months") { type = NavType.IntType },
                        navArgument("total") { type = NavType.StringType },
                        navArgument("currency") { type = NavType.StringType },
                    ),
            ) { entry ->
              val planId = entry.arguments?.getString("planId") ?: ""
              // Bundle.getInt returns 0 for a missing key, so the fallback of 1 applies only when
              // arguments itself is null.
              val months = entry.arguments?.getInt("months") ?: 1
              val total = entry.arguments?.getString("total") ?: ""
              // getString returns null for a missing key, so RUB is used both then and when
              // arguments is null.
              val currency = entry.arguments?.getString("currency") ?: "RUB"
              PaymentScreen(
                  planId = planId,
                  durationMonths = months,
                  totalAmount = total,
                  currency = currency,
                  onBack = { navController.popBackStack() },
                  onOpenWebview = { url -> navController.navigate("payment_web/${Uri.encode(url)}") },
              )
            }
            composable("traffic") { TrafficScreen(onBack = { navController.popBackStack() }) }
            composable("settings") { SettingsScreen(onBack = { navController.popBackStack() }) }
            composable("perapp") { PerAppSplitScreen(onBack = { navController.popBackStack() }) }
            composable(
                route = "inbox",
                deepLinks = listOf(navDeepLink { uriPattern = "torvaren://inbox" }),
            ) {
              InboxScreen(onBack = { navController.popBackStack() })
            }
            supportGraph(
                onBack = { navController.popBackStack() },
                onNavigateChat = { id -> navController.navigate(supportChatRoute(id)) { popUpTo("support") } },
                onTopup = {},
            )
          }
        }
}
