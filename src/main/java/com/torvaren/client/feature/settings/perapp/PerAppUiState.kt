/*
 * Holds the per-app screen's state: mode, system-app toggle, search query and app list.
 */
package com.torvaren.client.feature.settings.perapp

import com.torvaren.client.core.domain.settings.PerAppMode

/**
 * Defaults start loading, in EXCLUDE mode, with no query or apps.
 */
data class PerAppUiState(
    val mode: PerAppMode = PerAppMode.EXCLUDE,
    val showSystem: Boolean = false,
    val query: String = "",
    val apps: List<AppEntry> = emptyList(),
    val loading: Boolean = true,
)
