/*
 * Persists the user's own subscription sources and a per-device random secret in one encrypted
 * preferences file. Sources are kept as a single JSON array under one key, so save replaces the
 * whole list and load returns all of it. The secret sits Base64-encoded under a second key. Every
 * path shares one lazily built encrypted preferences instance.
 */
package com.torvaren.client.core.storage

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.torvaren.client.core.domain.models.OwnSource
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Зашифрованное хранение «своих» ключей из подписок и device-secret.
 */
@Singleton
class OwnKeysStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Unknown fields in stored JSON are skipped instead of failing the decode, and properties
     * equal to their defaults are left out of saved JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val listSerializer = ListSerializer(OwnSource.serializer())

    /**
     * Built on first use, not at construction; key names use the deterministic AES256_SIV scheme
     * so the same name finds the same entry again.
     */
    private val prefs by lazy {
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

    suspend fun load(): List<OwnSource> = withContext(Dispatchers.IO) {
        val raw = prefs.getString(KEY_SOURCES, null) ?: return@withContext emptyList()
        // A missing key and undecodable JSON both give an empty list.
        runCatching { json.decodeFromString(listSerializer, raw) }.getOrElse { emptyList() }
    }

    suspend fun save(sources: List<OwnSource>): Boolean = withContext(Dispatchers.IO) {
        // commit writes synchronously, and its Boolean result is what save returns.
        prefs.edit()
            .putString(KEY_SOURCES, json.encodeToString(listSerializer, sources))
            .commit()
    }

    /** Device-secret (256 бит). Создаётся лениво; при нечитаемом сохранённом значении генерируется заново. */
    fun deviceSecret(): ByteArray {
        prefs.getString(KEY_SECRET, null)?.let { b64 ->
            val bytes = runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull()
            if (bytes != null) return bytes
        }
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString(KEY_SECRET, Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
        return bytes
    }

    private companion object {
        const val FILE = "own_keys"
        const val KEY_SOURCES = "sources"
        const val KEY_SECRET = "subscription_device_secret"
    }
}
