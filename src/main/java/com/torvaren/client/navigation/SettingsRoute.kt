/*
 * Shows the settings destination, giving SettingsScreen a back action that pops the stack and a
 * per-app action that opens another route.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.feature.settings.SettingsScreen

internal class SettingsRoute(private val navController: NavHostController) {
	@Composable
	operator fun invoke(
		scope: AnimatedContentScope,
		entry: NavBackStackEntry,
	) {
		val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
			// Pushes the "perapp" route; it is remembered with navController as key.
			val onPerApp = remember(navController) {

				{ navController.navigate("perapp") }
			}
			SettingsScreen(
				onBack = onBack,
				onPerApp = onPerApp,
			)
	}
}
