/*
 * Shows the traffic usage destination, giving TrafficUsageScreen a back action that pops the
 * navigation stack.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.feature.profile.TrafficUsageScreen

internal class TrafficUsageRoute(private val navController: NavHostController) {
	@Composable
	operator fun invoke(
		scope: AnimatedContentScope,
		entry: NavBackStackEntry,
	) {
		// Keyed on navController so the same lambda is reused across recompositions.
		val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
			TrafficUsageScreen(
				onBack = onBack,
			)
	}
}
