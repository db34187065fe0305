/*
 * Connects InboxScreen to the shared NavHostController: back pops the current entry, and opening a
 * ticket navigates to the route supportChatRoute builds from that ticket's id.
 */
package com.torvaren.client.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torvaren.client.feature.notifications.InboxScreen
import com.torvaren.client.feature.support.supportChatRoute

internal class InboxRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        InboxScreen(
            onBack = { navController.popBackStack() },
            onOpenTicket = { ticketId ->
                navController.navigate(supportChatRoute(ticketId))
            },
        )
    }
}
