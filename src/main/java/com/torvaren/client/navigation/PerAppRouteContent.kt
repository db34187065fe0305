/*
 * Connects PerAppScreen to the shared NavHostController; its only callback, back, pops the current
 * entry so the user returns to the previous back stack entry.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torvaren.client.feature.settings.perapp.PerAppScreen

internal class PerAppRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        PerAppScreen(onBack = { navController.popBackStack() })
    }
}
