/*
 * Connects LocationsScreen to the shared NavHostController, mapping back to a pop, login and
 * devices to plain pushes, and subscription to a top-level switch.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torvaren.client.feature.locations.LocationsScreen

internal class LocationsRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        LocationsScreen(
            onBack = { navController.popBackStack() },
            onOpenSubscription = {
                navController.navigate(TopRoute.Subscription.route) {
                    // Uses the same pop-to-home, save and restore options as the home screen, so
                    // subscription is reached the same way from both places without duplicating
                    // its entry.
                    popUpTo(TopRoute.Home.route) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            onOpenLogin = { navController.navigate("auth_welcome") },
            onOpenDevices = { navController.navigate("devices") },
        )
    }
}
