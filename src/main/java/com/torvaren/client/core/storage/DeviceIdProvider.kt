/*
 * Hands out a random UUID per install, kept in private shared preferences.
 */
package com.torvaren.client.core.storage

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Random device UUID, created on first use and kept until app data is cleared.
 */
@Singleton
class DeviceIdProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first callers get the same UUID. The
     * apply write finishes in the background.
     */
    val deviceUuid: String by lazy {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs.getString(KEY_UUID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_UUID, it).apply() }
    }

    /**
     * Moves the first access, which reads from disk, off the caller's thread.
     */
    suspend fun getDeviceUuid(): String = withContext(Dispatchers.IO) { deviceUuid }

    private companion object {
        const val FILE = "device_id"
        const val KEY_UUID = "device_uuid"
    }
}
