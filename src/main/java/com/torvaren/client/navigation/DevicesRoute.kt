/*
 * Registers the Devices destination and shows its content behind a lock overlay whose locked flag
 * follows the authorized state of a Hilt-provided AuthGateViewModel, so a guest sees a sign-in
 * prompt instead of the device list.
 */
package com.torvaren.client.navigation

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.torvaren.client.ui.components.AuthLockedOverlay

internal fun NavGraphBuilder.DevicesRoute(navController: NavHostController) {
    composable(
        route = Routes.DEVICES,
    ) {
        // hiltViewModel scopes the gate to this back-stack entry, so it survives recomposition and
        // is cleared when Devices is popped.
        val gate = hiltViewModel<AuthGateViewModel>()
        val authorized by gate.authorized.collectAsState()
        AuthLockedOverlay(
            locked = !authorized,
            title = "Мои устройства",
            subtitle = "Войдите, чтобы увидеть устройства, на которых открыт ваш аккаунт.",
            onBack = { navController.popBackStack() },
            onLogin = {
                // Guest → sign-in. Pushed onto the stack so system-back
                // returns the user here.
                navController.navigate("auth_welcome")
            },
        ) {
            DevicesContent(navController)
        }
    }
}
