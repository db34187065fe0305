/*
 * Keeps two package-name sets, excluded and included, in an encrypted preferences file and mirrors
 * each one in a StateFlow. Each flow is seeded from storage when the store is constructed. The
 * setters write the new set to prefs and then publish it. The toggles build the next set from the
 * flow's current value before calling the matching setter.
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Хранилище списков per-app. Два независимых набора пакетов:
 *
 *  - **excluded**
 *  - **included**
 *
 * Оба хранятся в зашифрованных prefs и публикуются через [StateFlow].
 */
@Singleton
class PerAppStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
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
     * This read runs during construction, so the lazy prefs are built as soon as the singleton is
     * created.
     */
    private val _excluded = MutableStateFlow(readSet(KEY_EXCLUDED))
    val excluded: StateFlow<Set<String>> = _excluded

    private val _included = MutableStateFlow(readSet(KEY_INCLUDED))
    val included: StateFlow<Set<String>> = _included

    suspend fun setExcluded(packages: Set<String>) = withContext(Dispatchers.IO) {
        // apply queues the disk write asynchronously, so the flow is updated without waiting for
        // the write to reach storage.
        prefs.edit().putStringSet(KEY_EXCLUDED, packages).apply()
        _excluded.value = packages
    }

    suspend fun setIncluded(packages: Set<String>) = withContext(Dispatchers.IO) {
        prefs.edit().putStringSet(KEY_INCLUDED, packages).apply()
        _included.value = packages
    }

    /** Toggles run one at a time, so a second one reads the set the first has written. */
    private val toggleLock = Mutex()

    /** Удобный тоггл одного пакета в `excluded`. */
    suspend fun toggleExcluded(pkg: String) = toggleLock.withLock {
        val cur = _excluded.value.toMutableSet()
        // add returns false when the package is already present, so it is removed instead:
        // toggling a on {a} gives {}, and toggling b on {a} gives {a, b}.
        if (!cur.add(pkg)) cur.remove(pkg)
        setExcluded(cur)
    }

    suspend fun toggleIncluded(pkg: String) = toggleLock.withLock {
        val cur = _included.value.toMutableSet()
        if (!cur.add(pkg)) cur.remove(pkg)
        setIncluded(cur)
    }

    /**
     * The set from prefs is copied with toSet so it is never modified in place, and orEmpty turns
     * a null result into an empty set.
     */
    private fun readSet(key: String): Set<String> =
        prefs.getStringSet(key, emptySet()).orEmpty().toSet()

    private companion object {
        const val FILE = "per_app_routing"
        const val KEY_EXCLUDED = "per_app_excluded"
        const val KEY_INCLUDED = "per_app_included"
    }
}
