/*
 * Registers the device add-on destination under Routes.DEVICE_ADDON with an optional packId string
 * argument that is null when absent, and maps the screen's back, cancel and completion callbacks
 * onto the NavHostController.
 */
package com.torvaren.client.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import com.torvaren.client.feature.subscription.DeviceAddonScreen

internal fun NavGraphBuilder.DeviceAddonRoute(navController: NavHostController) {
    composable(
        route = Routes.DEVICE_ADDON,
        arguments = listOf(navArgument("packId") { type = NavType.StringType; nullable = true; defaultValue = null }),
    ) {
        DeviceAddonScreen(
            onBack = { navController.popBackStack() },
            onCancel = { navController.popBackStack() },
            onComplete = {
                // Go to the Plan tab, popping up to Home with its
                // state saved and restoring the Plan tab's state.
                navController.navigate(TopRoute.Subscription.route) {
                    // Everything above Home, this screen included, is removed, so system-back from
                    // the Plan tab lands on Home rather than on the finished add-on flow.
                    popUpTo(TopRoute.Home.route) { saveState = true }
                    // Reuses the Plan destination if it is already on top instead of stacking a
                    // second copy.
                    launchSingleTop = true
                    restoreState = true
                }
            },
        )
    }
}
