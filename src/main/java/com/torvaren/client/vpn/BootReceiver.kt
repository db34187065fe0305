/*
 * Starts the tunnel after device boot when auto-connect is enabled. Boot intents are filtered, and
 * goAsync keeps the broadcast pending while a background coroutine reads the first settings value
 * and connects to the controller's selected location. When that coroutine completes, whether by
 * early return, success or failure, it finishes the pending result.
 */
package com.torvaren.client.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.torvaren.client.core.storage.SettingsRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Слушает `ACTION_BOOT_COMPLETED` и если
 * `settings.autoConnectOnBoot == true` → автоматически поднимает туннель
 * к последней выбранной локации.
 */
@AndroidEntryPoint(BroadcastReceiver::class)
class BootReceiver : Hilt_BootReceiver() {

    @Inject lateinit var controller: VpnController
    @Inject lateinit var settingsRepo: SettingsRepository

    private val scope = CoroutineScope(Dispatchers.Default)

    override fun onReceive(context: Context, intent: Intent) {
        // This call comes first so that the generated base class injects the lateinit fields
        // before they are read.
        super.onReceive(context, intent)
        // Only the two boot actions proceed, and any other intent returns before goAsync is
        // called.
        if (intent.action !in WANTED_ACTIONS) return

        // The broadcast stays pending until the connect is handed on, so the process is kept.
        val pending = goAsync()
        scope.launch {
            // The call to first() takes one settings snapshot and then stops collecting.
            val s = settingsRepo.settings.first()
            if (!s.autoConnectOnBoot) return@launch

            val lastId = controller.selectedLocationId.value
            if (lastId == null) {
                Log.i(TAG, "auto-connect on boot skipped: no last location")
                return@launch
            }
            Log.i(TAG, "auto-connect on boot → $lastId")
            // A null current country is passed to the controller as an empty string.
            controller.connectTo(lastId, controller.currentCountry.orEmpty())
        }.invokeOnCompletion { pending.finish() }
    }

    private companion object {
        const val TAG = "BootReceiver"
        val WANTED_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            // Псевдо-boot у некоторых OEM
            "android.intent.action.QUICKBOOT_POWERON",
        )
    }
}
