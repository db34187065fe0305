/*
 * Builds the payment web screen for a back stack entry and wires its dismiss and paid callbacks to
 * the controller.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.feature.subscription.PaymentWebScreen
import java.net.URLDecoder

@Composable
internal operator fun AppNavHostPaymentEntry.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The amount arrives URL-encoded, so it is decoded as UTF-8, and a missing argument gives an
    // empty label.
    val amount = entry.arguments?.getString("amount")?.let { URLDecoder.decode(it, "UTF-8") } ?: ""
    // getBackStackEntry throws if Subscription is not on the stack, so runCatching yields a null
    // owner instead.
    val subscriptionEntry = runCatching { navController.getBackStackEntry(TopRoute.Subscription.route) }.getOrNull()
    PaymentWebScreen(
        amountLabel = amount,
        parentOwner = subscriptionEntry,
        onDismiss = remember(navController) { { navController.popBackStack() }},
        onPaid = remember(navController) { {
            navController.navigate(TopRoute.Home.route) {
                // Removes Subscription and every entry above it, so Back from Home cannot reach
                // the payment flow.
                popUpTo(TopRoute.Subscription.route) { inclusive = true }
                launchSingleTop = true
            }
        }},
    )
}
internal class AppNavHostPaymentEntry(val navController: NavHostController)
