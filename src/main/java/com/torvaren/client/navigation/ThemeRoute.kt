/*
 * Registers the theme settings destination under Routes.THEME with no arguments; back pops it,
 * returning to whichever screen opened it.
 */
package com.torvaren.client.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.torvaren.client.feature.profile.ThemeScreen

internal fun NavGraphBuilder.ThemeRoute(navController: NavHostController) {
    composable(
        route = Routes.THEME,
    ) { ThemeScreen(onBack = { navController.popBackStack() }) }
}
