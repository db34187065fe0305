/*
 * Loads the device's installed apps once, off the main thread, and merges them with the stored
 * per-app mode, the excluded and included package sets, and the local system-app toggle and search
 * text into one StateFlow of sorted rows. User actions only write to the stores or the local
 * flows, and the combined state recomputes from them. The app running this code is left out of the
 * list.
 */
package com.torvaren.client.feature.settings.perapp

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.domain.settings.PerAppMode
import com.torvaren.client.core.storage.PerAppStore
import com.torvaren.client.core.storage.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class PerAppViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: PerAppStore,
    private val settingsRepo: SettingsRepository,
) : ViewModel() {

    private data class RawApp(
        val packageName: String,
        val label: String,
        val isSystem: Boolean,
        val icon: Drawable?,
    )

    /**
     * Local UI-only inputs; unlike the mode and sets, they are not persisted.
     */
    private val showSystem = MutableStateFlow(false)
    private val query = MutableStateFlow("")
    private val installed = MutableStateFlow<List<RawApp>>(emptyList())

    /**
     * The installed list is declared above this block, so it is initialized before the launched
     * load writes to it.
     */
    init {
        viewModelScope.launch { loadInstalled() }
    }

    /**
     * Bundles the mode and both sets so the state combine receives them as one destructured
     * Triple.
     */
    private val perAppSources = combine(
        settingsRepo.settings,
        store.excluded,
        store.included,
    ) { settings, excluded, included -> Triple(settings.perAppMode, excluded, included) }

    val state: StateFlow<PerAppUiState> = combine(
        perAppSources,
        showSystem,
        query,
        installed,
    ) { (mode, excluded, included), showSys, q, apps ->
        val selected = when (mode) {
            PerAppMode.INCLUDE -> included
            PerAppMode.EXCLUDE -> excluded
            // In ALL mode no package counts as selected, so every row shows unselected.
            PerAppMode.ALL -> emptySet()
        }
        // The query is echoed back as typed; only the filter uses its trimmed, lowercased form.
        val needle = q.trim().lowercase()
        val rows = apps
            .filter { showSys || !it.isSystem }
            .filter {
                if (needle.isEmpty()) true
                else it.label.lowercase().contains(needle) || it.packageName.contains(needle)
            }
            .map {
                AppEntry(
                    packageName = it.packageName,
                    label = it.label,
                    isSystem = it.isSystem,
                    selected = it.packageName in selected,
                    icon = it.icon,
                )
            }
            .sortedWith(compareByDescending<AppEntry> { it.selected }.thenBy { it.label.lowercase() })
        PerAppUiState(
            mode = mode,
            showSystem = showSys,
            query = q,
            apps = rows,
            loading = apps.isEmpty(),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PerAppUiState())

    fun toggleShowSystem() {
        showSystem.value = !showSystem.value
    }

    fun setQuery(value: String) {
        query.value = value
    }

    fun toggleSelection(pkg: String) {
        viewModelScope.launch {
            // The mode is read from the current state snapshot, so the toggle targets whichever
            // set that snapshot's mode selects.
            when (state.value.mode) {
                PerAppMode.EXCLUDE -> store.toggleExcluded(pkg)
                PerAppMode.INCLUDE -> store.toggleIncluded(pkg)
                // Tapping in "all" mode switches to EXCLUDE and excludes this app.
                PerAppMode.ALL -> {
                    settingsRepo.setPerAppMode(PerAppMode.EXCLUDE)
                    store.toggleExcluded(pkg)
                }
            }
        }
    }

    fun setMode(mode: PerAppMode) {
        viewModelScope.launch { settingsRepo.setPerAppMode(mode) }
    }

    /**
     * If a label lookup fails, the package name is used instead; if an icon lookup fails, the icon
     * is null, so one bad entry never aborts the scan.
     */
    private suspend fun loadInstalled() = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        installed.value = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .asSequence()
            .filter { it.packageName != context.packageName }
            .map {
                RawApp(
                    packageName = it.packageName,
                    label = runCatching { pm.getApplicationLabel(it).toString() }
                        .getOrDefault(it.packageName),
                    isSystem = it.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                    icon = runCatching { pm.getApplicationIcon(it) }.getOrNull(),
                )
            }
            .toList()
    }
}
