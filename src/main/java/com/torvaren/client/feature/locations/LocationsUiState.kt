package com.torvaren.client.feature.locations

import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.vpn.Reachability

/**
 * Every field has a default, so the empty constructor is a valid starting state.
 * hasActiveSubscription is nullable, allowing a third value beside true and false.
 */
data class LocationsUiState(
    val items: List<LocationItem> = emptyList(),
    val pings: Map<String, Reachability.Result> = emptyMap(),
    val isLoading: Boolean = false,
    val isCheckingPings: Boolean = false,
    val error: String? = null,
    val hasActiveSubscription: Boolean? = null,
    val showTabNormal: Boolean = true,
    val showTabWhitelist: Boolean = true,
    val showTabFree: Boolean = true,
    val deviceLimitExceeded: Boolean = false,
)
