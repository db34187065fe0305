package com.torvaren.client.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torvaren.client.feature.profile.DevicesScreen
import com.torvaren.client.feature.subscription.deviceAddonRoute

/**
 * Devices — a device-limit management screen.
 *
 * The "Add device" action opens the add-on pack screen for the
 * chosen pack.
 */
@Composable
internal fun DevicesContent(navController: NavHostController) {
    // Back pops only this entry. Each tap pushes a new addon entry, so back from the addon returns
    // here.
    DevicesScreen(
        onBack = { navController.popBackStack() },
        onAddDevice = { packId ->
            // Push the addon screen for the selected pack.
            navController.navigate(deviceAddonRoute(packId))
        },
    )
}
