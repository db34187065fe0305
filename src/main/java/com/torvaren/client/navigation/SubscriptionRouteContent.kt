/*
 * Shows the subscription screen as a navigation destination and connects its back, home and pay
 * callbacks to the shared NavHostController. Each lambda is remembered per controller, so
 * recomposition reuses it.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.feature.subscription.SubscriptionScreen
import java.net.URLEncoder

internal class SubscriptionRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry,
    ) {
        SubscriptionScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onHome = remember(navController) { { navController.popBackStack(TopRoute.Home.route, inclusive = false) } },
            onPay = remember(navController) {
                { amount: String ->
                    // The amount becomes a path segment of the payment route.
                    val enc = URLEncoder.encode(amount, "UTF-8")
                    // URLEncoder uses form encoding, so "9.99 USD" becomes "9.99+USD" here.
                    navController.navigate("payment_web/$enc")
                }
            },
        )
    }
}
