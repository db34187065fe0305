/*
 * Builds the profile screen for a back stack entry, turning each of its navigation callbacks into
 * a controller call; most push a fixed route string onto the stack.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvaren.client.feature.profile.ProfileScreen

@Composable
internal operator fun AppNavHostProfileEntry.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Each lambda is remembered and keyed on navController, so ProfileScreen gets the same
    // instances across recompositions until the controller changes.
    ProfileScreen(
        onNavigateHome = remember(navController) {
            {
                navController.navigate(TopRoute.Home.route) {
                    // Popping the whole graph inclusively clears the back stack, leaving Home as
                    // its only entry.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        },
        onNavigateSettings       = remember(navController) { { navController.navigate("settings") } },
        onNavigateTrafficStats   = remember(navController) { { navController.navigate("traffic") } },
        onNavigateRouting        = remember(navController) { { navController.navigate("routing") } },
        onNavigateServers        = remember { {} },
        onNavigatePromotions     = remember(navController) { { navController.navigate("promotions") } },
        onNavigateReferrals      = remember(navController) { { navController.navigate("referrals") } },
        onNavigateLanguage       = remember(navController) { { navController.navigate("language") } },
        onNavigateTheme          = remember(navController) { { navController.navigate("theme") } },
        onNavigateInbox          = remember(navController) { { navController.navigate("inbox") } },
        onNavigateDevices        = remember(navController) { { navController.navigate("devices") } },
        onNavigateLinkLogin      = remember(navController) { { navController.navigate("auth_welcome") } },
    )
}
internal class AppNavHostProfileEntry(val navController: NavHostController)
