package com.torvaren.client.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per Context for the file "vpn_settings".
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "vpn_settings")
