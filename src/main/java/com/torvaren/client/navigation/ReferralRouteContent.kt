/*
 * Shows the referral program behind a sign-in gate: a Hilt-provided gate view model reports
 * whether the user is authorized, and while they are not, the lock overlay offers login (the
 * "auth_welcome" route) or back. Once authorized, the referral screen can pop back or open the
 * "withdraw" route, all through the injected controller.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.feature.subscription.ReferralScreen
import com.torvaren.client.ui.components.AuthLockedOverlay

class ReferralRouteContent(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val gate: AuthGateViewModel = hiltViewModel()
        // Collecting as state makes this content recompose when the authorized value changes, so
        // the overlay locks or unlocks in place without leaving the route.
        val authorized by gate.authorized.collectAsState()
        val locked = !authorized
        AuthLockedOverlay(
            locked = locked,
            onLogin = { navController.navigate("auth_welcome") },
            onBack = { navController.popBackStack() },
            title = "Реферальная программа",
            subtitle = "Войдите или зарегистрируйтесь, чтобы создавать промокоды и получать бонусы за друзей.",
        ) {
            ReferralScreen(
                onBackClick = { navController.popBackStack() },
                onWithdrawClick = { navController.navigate("withdraw") },
            )
        }
    }
}
