package com.torvaren.client.feature.locations

import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.vpn.Reachability

/**
 * Every field has a default, so the empty constructor is a valid starting state.
 * subscriptionActive is nullable, allowing a third value beside true and false.
 */
data class LocationsUiState(
    val items: List<LocationItem> = emptyList(),
    val pings: Map<String, Reachability.Result> = emptyMap(),
    val loading: Boolean = false,
    val checking: Boolean = false,
    val error: String? = null,
    val subscriptionActive: Boolean? = null,
    val showTabNormal: Boolean = true,
    val showTabWhitelist: Boolean = true,
    val showTabFree: Boolean = true,
    val overLimit: Boolean = false,
)
