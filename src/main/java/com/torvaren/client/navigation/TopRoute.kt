package com.torvaren.client.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.torvaren.client.R
import com.torvaren.client.core.ui.R as UiR

/** The four bottom-bar tabs. */
sealed class TopRoute(val route: String, @StringRes val titleRes: Int, @DrawableRes val iconRes: Int) {
    data object Home : TopRoute("home", R.string.nav_home, UiR.drawable.ic_nav_home)
    data object Locations : TopRoute("locations", R.string.nav_locations, UiR.drawable.ic_nav_locations)
    data object Subscription : TopRoute("subscription", R.string.nav_buy, UiR.drawable.ic_nav_cart)
    data object Profile : TopRoute("profile", R.string.nav_profile, UiR.drawable.ic_nav_user)
}
