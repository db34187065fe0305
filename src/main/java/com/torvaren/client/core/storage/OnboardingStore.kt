/*
 * Stores two one-way boolean flags, onboarding completion and whether the notification primer was
 * shown, in a preferences DataStore, exposing each as a Flow and setting it true with a suspending
 * edit.
 */
package com.torvaren.client.core.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * First-launch onboarding gate. Backed by its own DataStore file
 * (`vpn_onboarding`).
 *
 * Also tracks whether the notification-priming sheet has already been
 * shown once.
 */
private val Context.onboardingStore by preferencesDataStore(name = "vpn_onboarding")

@Singleton
class OnboardingStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // An absent key maps to false, so this emits false until markCompleted runs.
    val completed: Flow<Boolean> =
        context.onboardingStore.data.map { prefs -> prefs[KEY_COMPLETED] ?: false }

    val notifPrimerShown: Flow<Boolean> =
        context.onboardingStore.data.map { prefs -> prefs[KEY_NOTIF_PRIMER] ?: false }

    // No method here clears either flag, so once set it stays true.
    suspend fun markCompleted() {
        context.onboardingStore.edit { prefs -> prefs[KEY_COMPLETED] = true }
    }

    suspend fun markNotifPrimerShown() {
        context.onboardingStore.edit { prefs -> prefs[KEY_NOTIF_PRIMER] = true }
    }

    private companion object {
        /**
         * Renaming these strings would orphan flags already saved on devices.
         */
        val KEY_COMPLETED = booleanPreferencesKey("completed")
        val KEY_NOTIF_PRIMER = booleanPreferencesKey("notif_primer_shown")
    }
}
