/*
 * Builds the app's root screen, where one NavController drives both the routed content and a
 * floating bottom tab bar. The current back stack entry is observed as state, so each navigation
 * recomposes the bar, deciding whether it shows and which tab is tinted. Deep links, the trial
 * notice, the auth prompt and tab taps all navigate through that same controller. topRoutes fixes
 * which routes count as top level and the tabs' left-to-right order.
 */
package com.torvaren.client.navigation

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.torvaren.client.feature.auth.PendingVerificationHost
import com.torvaren.client.feature.auth.TrialNoticeHost
import com.torvaren.client.ui.components.AuthRequiredHost
import com.torvaren.client.ui.components.ProvideModalManager
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.update.AppUpdateHost

/**
 * A route missing from this list never shows the bar and never gets a tab.
 */
internal val topRoutes = listOf(
    TopRoute.Home,
    TopRoute.Locations,
    TopRoute.Subscription,
    TopRoute.Profile,
)

@Composable
fun AppNavHost(
    deepLinkIntent: Intent? = null,
) {
    // Remembered across recompositions, so the back stack survives them; every navigation lambda
    // below captures this one controller.
    val navController = rememberNavController()

    // Keyed on the intent, so the effect reruns only when a different intent arrives; a null
    // intent does nothing.
    LaunchedEffect(deepLinkIntent) {
        if (deepLinkIntent != null) {
            // runCatching drops any exception and the Boolean result is ignored, so a link that
            // fails or matches nothing leaves the current screen in place.
            runCatching { navController.handleDeepLink(deepLinkIntent) }
        }
    }

    // Each back stack change recomposes this function; before any entry exists the destination is
    // null, so the bar stays hidden.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentDest = backStackEntry?.destination

    // The bottom bar is only shown while a top-level route is in the current hierarchy.
    val showBottomBar = topRoutes.any { tab ->
        currentDest?.hierarchy?.any { it.route == tab.route } == true
    }

    PendingVerificationHost()

    // Opens Subscription with the same pop, save and restore rules as a tab tap, so arriving from
    // the notice keeps the other tabs' saved stacks intact.
    TrialNoticeHost(
        onOpenSubscription = {
            navController.navigate(TopRoute.Subscription.route) {
                popUpTo(TopRoute.Home.route) {
                    saveState = true
                }
                launchSingleTop = true
                restoreState = true
            }
        },
    )

    ProvideModalManager {
        // A plain navigate with no popUpTo or launchSingleTop, so the auth screen is pushed above
        // the current entry and repeated calls can stack copies.
        AuthRequiredHost(
            onOpenAuth = { navController.navigate("auth_welcome") },
        ) {
            // The bottomBar lambda checks showBottomBar itself; the padding the slot supplies is
            // passed unchanged to the routed content.
            AppNavHostSlot(
                modifier = Modifier.fillMaxSize(),
                bottomBar = {
                    if (showBottomBar) {
                        FloatingPillBar(
                            tabs = topRoutes,
                            currentDestination = currentDest,
                            onSelect = { item ->
                                navController.navigate(item.route) {
                                    // Pops back to Home and saves what
                                    // was above it. Each tab keeps its own back stack,
                                    // restoreState brings it back on return, and launchSingleTop
                                    // stops a repeat tap from stacking a duplicate.
                                    popUpTo(TopRoute.Home.route) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                        )
                    }
                },
                content = { innerPadding ->
                    AppNavHostContent(
                        modifier = Modifier.fillMaxSize(),
                        navController = navController,
                        innerPadding = innerPadding,
                    )
                },
            )
        }
    }

    AppUpdateHost()
}

@Composable
internal fun FloatingPillBar(
    tabs: List<TopRoute>,
    currentDestination: NavDestination?,
    onSelect: (TopRoute) -> Unit,
) {
    // Bottom padding is the larger of 18dp and this inset plus 6dp: a 48dp inset gives 54dp, a 0dp
    // inset gives 18dp.
    val navBar = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
            .background(Brand.surfaceElevated)
            .padding(top = 12.dp, bottom = maxOf(18.dp, navBar + 6.dp)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Matching on the hierarchy lets a destination nested inside a tab's graph still light
        // that tab; if none match, every tab uses the inactive colour.
        tabs.forEach { tab ->
            val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
            val activeColor = Brand.red
            val inactiveColor = MaterialTheme.colorScheme.onSurfaceVariant
            // weight(1f) gives every tab equal width, and clipping before clickable keeps the
            // ripple inside the rounded shape.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .clickable { onSelect(tab) }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The title also serves as the icon's content description for accessibility
                // services.
                val title = stringResource(tab.titleRes)
                Icon(
                    painter = painterResource(tab.iconRes),
                    contentDescription = title,
                    tint = if (selected) activeColor else inactiveColor,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = title,
                    color = if (selected) activeColor else inactiveColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
