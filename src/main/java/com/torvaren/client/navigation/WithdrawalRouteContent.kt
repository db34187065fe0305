/*
 * Shows the withdrawal request screen for its route, with back popping the controller's stack as
 * its only navigation. The invoke operator lets the route builder call an instance like a
 * composable function, passing the animation scope and back stack entry.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.feature.subscription.WithdrawalRequestScreen

class WithdrawalRouteContent(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        WithdrawalRequestScreen(
            onBackClick = { navController.popBackStack() },
        )
    }
}
