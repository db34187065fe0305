/*
 * Shows the payment destination. It reads the plan id, month count, total and currency from the
 * back-stack entry's arguments, using defaults for missing values. It then passes them to
 * PaymentScreen with two actions: one pops a single screen, and the other unwinds to the
 * subscription route.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.feature.subscription.PaymentScreen

internal class PaymentRoute(private val navController: NavHostController) {
	@Composable
	operator fun invoke(
		scope: AnimatedContentScope,
		entry: NavBackStackEntry,
	) {
		val planId = entry.arguments?.getString("planId").orEmpty()
			// The fallback of 1 applies when the entry carries no arguments bundle at all.
			val months = entry.arguments?.getInt("months") ?: 1
			val total = (entry.arguments?.getString("total") ?: "0").toDoubleOrNull() ?: 0.0
			val currency = entry.arguments?.getString("currency") ?: "RUB"
			// Remembered per navController, so recomposition passes PaymentScreen the same lambda
			// instance.
			val back: () -> Unit = remember(navController) { { navController.popBackStack() } }
			// Pops back to the subscription screen, keeping it on the stack
			val onSuccess: () -> Unit = remember(navController) {
				{
					navController.popBackStack(route = TopRoute.Subscription.route, inclusive = false)
				}
			}
			PaymentScreen(
				planId = planId,
				months = months,
				amountTotal = total,
				currency = currency,
				onBack = back,
				onSuccess = onSuccess,
			)
	}
}
