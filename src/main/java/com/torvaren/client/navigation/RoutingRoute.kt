/*
 * Gates the routing destination behind authorization. RoutingRoute collects the auth state from a
 * Hilt-provided AuthGateViewModel and wraps RoutingContent in AuthLockedOverlay. The overlay
 * receives a lock flag, a login action and a back action.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.ui.components.AuthLockedOverlay

/**
 * Builds a fresh RoutingScreenContent for the controller and invokes it in the current
 * composition.
 */
@Composable
internal fun RoutingContent(navController: NavHostController) = RoutingScreenContent(navController)()

internal class RoutingRoute(private val navController: NavHostController) {
	@Composable
	operator fun invoke(
		scope: AnimatedContentScope,
		entry: NavBackStackEntry,
	) {
		val gate: AuthGateViewModel = hiltViewModel()
		val isAuthorized by gate.authorized.collectAsState()
		// A null state counts as unauthorized, so the overlay stays locked until authorized is
		// exactly true.
		val showLock = (isAuthorized != true)
			// Opens the "auth_welcome" route on top of this screen.
			val onLogin = remember(navController) { { navController.navigate("auth_welcome") } }
			val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
			AuthLockedOverlay(
				locked = showLock,
				onLogin = onLogin,
				title = "Маршрутизация",
				subtitle = "Войдите или зарегистрируйтесь, чтобы настраивать split-tunnel и правила VPN.",
				onBack = onBack,
				content = { RoutingContent(navController) },
			)
	}
}
