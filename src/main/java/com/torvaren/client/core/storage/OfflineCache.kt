/*
 * Keeps offline data in encrypted SharedPreferences: a location list as JSON, per-location config
 * strings with a save timestamp, and HTTP response bodies keyed by request path. The storage opens
 * lazily on first access, which creates or loads an AES-256-GCM master key. Suspend methods run
 * reads and writes on the IO dispatcher, while the response methods run on the caller's thread.
 * Writes use apply, so they are committed asynchronously.
 */
package com.torvaren.client.core.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.torvaren.client.core.domain.models.LocationItem
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Зашифрованный персистентный кеш для оффлайн-режима: список локаций, конфиги
 * по локациям (с временем сохранения) и тела HTTP-ответов по пути запроса.
 */
@Singleton
class OfflineCache @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Lazy, so the key setup and file opening happen on first use, which for the suspend methods
     * is inside the IO context.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
    // Локальный Json с ignoreUnknownKeys=true: неизвестные поля в сохранённых данных
    // не ломают разбор.
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(LocationItem.serializer())

    /**
     * Returns null both when nothing was saved and when the stored JSON fails to decode, so
     * callers can't tell the two cases apart.
     */
    suspend fun locations(): List<LocationItem>? = withContext(Dispatchers.IO) {
        prefs.getString(KEY_LOCATIONS, null)
            ?.let { runCatching { json.decodeFromString(listSerializer, it) }.getOrNull() }
    }

    suspend fun saveLocations(items: List<LocationItem>) = withContext(Dispatchers.IO) {
        prefs.edit().putString(KEY_LOCATIONS, json.encodeToString(listSerializer, items)).apply()
    }

    suspend fun config(locationId: String): String? = withContext(Dispatchers.IO) {
        prefs.getString(KEY_CONFIG + locationId, null)
    }

    /**
     * Gives 0 when no timestamp was stored for this location.
     */
    suspend fun configSavedAt(locationId: String): Long = withContext(Dispatchers.IO) {
        prefs.getLong(KEY_CONFIG_AT + locationId, 0L)
    }

    /**
     * The config and its timestamp go into one edit, so both keys are written together.
     */
    suspend fun saveConfig(locationId: String, config: String) = withContext(Dispatchers.IO) {
        prefs.edit()
            .putString(KEY_CONFIG + locationId, config)
            .putLong(KEY_CONFIG_AT + locationId, System.currentTimeMillis())
            .apply()
    }

    // Закешированное тело HTTP-ответа по пути запроса.
    fun response(path: String): String? = prefs.getString(KEY_HTTP + path, null)

    fun saveResponse(path: String, body: String) {
        prefs.edit().putString(KEY_HTTP + path, body).apply()
    }

    /**
     * Removes every key in the file: locations, configs, timestamps and HTTP bodies.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val FILE = "offline_cache"
        const val KEY_LOCATIONS = "locations"
        /**
         * The prefixes are joined with the id or path, so location "7" gives the keys "config:7"
         * and "config_at:7".
         */
        const val KEY_CONFIG = "config:"
        const val KEY_CONFIG_AT = "config_at:"
        const val KEY_HTTP = "http:"
    }
}
