/*
 * Connects the routing settings screen to navigation: its back action pops the back stack and its
 * per-app action opens the "perapp" route.
 */
package com.torvaren.client.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torvaren.client.feature.settings.routing.RoutingScreen

class RoutingScreenContent(private val navController: NavHostController) {

    @Composable
    operator fun invoke() {
        RoutingScreen(
            onBackClick = { navController.popBackStack() },
            onNavigateToPerApp = { navController.navigate("perapp") },
        )
    }
}
