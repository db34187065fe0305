/*
 * Keeps the session's access and refresh tokens in encrypted shared preferences and publishes
 * whether a session exists. authorized starts from whether an access token is stored. save and
 * clear flip it only after their write has completed. Token reads and writes run on the IO
 * dispatcher.
 */
package com.torvaren.client.core.storage

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Сессия: access/refresh токены в зашифрованных prefs и признак входа.
 */
@Singleton
class TokenStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * The master key and the encrypted file are built the first time prefs is used.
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

    /**
     * Reading prefs here opens the encrypted store while TokenStore itself is being constructed.
     */
    private val _authorized = MutableStateFlow(prefs.getString(KEY_ACCESS, null) != null)
    val authorized: StateFlow<Boolean> = _authorized.asStateFlow()

    suspend fun accessToken(): String? = withContext(Dispatchers.IO) { prefs.getString(KEY_ACCESS, null) }

    suspend fun refreshToken(): String? = withContext(Dispatchers.IO) { prefs.getString(KEY_REFRESH, null) }

    suspend fun save(access: String, refresh: String) = withContext(Dispatchers.IO) {
        // commit writes synchronously, so a request sent right after authorized turns true already
        // finds the token.
        prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).commit()
        _authorized.value = true
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        // Removes every key in the file, including both tokens.
        prefs.edit().clear().commit()
        _authorized.value = false
    }

    private companion object {
        const val FILE = "auth_tokens"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
    }
}
