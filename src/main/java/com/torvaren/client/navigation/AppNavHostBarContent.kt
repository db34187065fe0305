/*
 * Shows the floating tab bar only when showBar is true and maps each tab tap to a controller
 * navigation.
 */
package com.torvaren.client.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController

@Composable
internal operator fun AppNavHostBarContent.invoke() {
    if (showBar) {
        FloatingPillBar(
            tabs = topRoutes,
            currentDestination = currentDest,
            onSelect = remember(navController) { { tab ->
                val isHome = tab == TopRoute.Home
                navController.navigate(tab.route) {
                    // Tabs other than Home save the popped entries and restore their own saved
                    // stack; Home pops back without saving or restoring.
                    popUpTo(TopRoute.Home.route) { saveState = !isHome }
                    launchSingleTop = true
                    restoreState = !isHome
                }
            }},
        )
    }
}
internal class AppNavHostBarContent(val showBar: Boolean, val currentDest: NavDestination?, val navController: NavHostController)
