/*
 * Stores the chosen avatar index in a Preferences DataStore and exposes it as a flow that emits
 * again after each select.
 */
package com.torvaren.client.core.storage

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore instance per process for the "avatar" file, which DataStore
 * requires.
 */
private val Context.avatarStore by preferencesDataStore(name = "avatar")

/**
 * Chosen profile avatar; null means none chosen.
 */
@Singleton
class AvatarStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    val selectedIndex: Flow<Int?> = context.avatarStore.data.map { prefs -> prefs[KEY_INDEX] }

    suspend fun select(index: Int?) {
        // Passing null removes the key, so selectedIndex then emits null.
        context.avatarStore.edit { prefs -> if (index == null) prefs.remove(KEY_INDEX) else prefs[KEY_INDEX] = index }
    }

    private companion object {
        val KEY_INDEX = intPreferencesKey("selected_index")
    }
}
