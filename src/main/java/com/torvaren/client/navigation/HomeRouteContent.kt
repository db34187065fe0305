/*
 * Connects HomeScreen to the shared NavHostController, turning each of its callbacks into a
 * navigate call from inside an animated destination. Locations, support, inbox and settings are
 * pushed onto the back stack, while subscription is opened as a top-level switch.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torvaren.client.feature.home.HomeScreen

internal class HomeRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        HomeScreen(
            onOpenLocations = {
                navController.navigate(TopRoute.Locations.route)
            },
            onOpenSubscription = {
                navController.navigate(TopRoute.Subscription.route) {
                    // Clears entries above home but keeps home, saving their state; with
                    // launchSingleTop and restoreState, repeated taps reuse or restore
                    // subscription rather than stacking copies.
                    popUpTo(TopRoute.Home.route) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            onOpenSupport = { navController.navigate("support") },
            onOpenInbox = { navController.navigate("inbox") },
            onOpenSettings = { navController.navigate("settings") },
        )
    }
}
