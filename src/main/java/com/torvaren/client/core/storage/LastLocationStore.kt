/*
 * Remembers the last chosen location id and its country in plain shared preferences, so both
 * survive a restart.
 */
package com.torvaren.client.core.storage

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Последняя выбранная локация и её страна; переживает перезапуск.
 */
@Singleton
class LastLocationStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * These getters read the prefs on every access, so they reflect the latest save or clear.
     */
    val locationId: String? get() = prefs.getString(KEY_ID, null)
    val country: String? get() = prefs.getString(KEY_COUNTRY, null)

    fun selectedLocationId(): String? = locationId

    fun save(id: String, country: String?) {
        // A null country removes that key, so after save(id, null) the country reads as null.
        prefs.edit().putString(KEY_ID, id).putString(KEY_COUNTRY, country).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val FILE = "last_location"
        const val KEY_ID = "location_id"
        const val KEY_COUNTRY = "country"
    }
}
