/*
 * Shows the promo destination, wiring PromoScreen's back action to pop the navigation stack.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.feature.subscription.PromoScreen

internal class PromoRoute(private val navController: NavHostController) {
	@Composable
	operator fun invoke(
		scope: AnimatedContentScope,
		entry: NavBackStackEntry,
	) {
		// Keyed on navController, so the lambda survives recomposition unchanged.
		val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
			PromoScreen(
				onBack = onBack,
			)
	}
}
