/*
 * Single activity that hosts the Compose UI. It starts system push notifications once per process,
 * applies the brand colours and feeds deep-link intents into the navigation graph. Intents arrive
 * through onCreate on a fresh start and through onNewIntent afterwards. Both land in one Compose
 * state that AppNavHost reads.
 */
package com.torvaren.client

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf
import com.torvaren.client.feature.notifications.SystemPushNotifier
import com.torvaren.client.navigation.AppNavHost
import com.torvaren.client.ui.theme.AppTheme
import com.torvaren.client.ui.theme.Brand
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Filled during super.onCreate, so it can only be used after that call, as onCreate does.
     */
    @Inject lateinit var systemPushNotifier: SystemPushNotifier

    // The deep link to hand the graph: the launch intent on a fresh start, then each new intent.
    private val deepLink = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTheme.init(this)
        // start() adds a collector and polling on every call; recreations must not repeat it.
        if (!pushStarted) { pushStarted = true; systemPushNotifier.start() }
        enableEdgeToEdge()
        // A recreated activity has saved state, so the launch intent is not handed to the graph a
        // second time.
        if (savedInstanceState == null) deepLink.value = intent
        setContent {
            // Both schemes map the same Brand colours; only the light or dark base for the
            // remaining colour roles differs.
            val scheme = if (Brand.isLight) lightColorScheme(
                primary = Brand.red, background = Brand.background, onBackground = Brand.onSurface,
                surface = Brand.surface, onSurface = Brand.onSurface, onSurfaceVariant = Brand.onSurfaceMuted,
            ) else darkColorScheme(
                primary = Brand.red, background = Brand.background, onBackground = Brand.onSurface,
                surface = Brand.surface, onSurface = Brand.onSurface, onSurfaceVariant = Brand.onSurfaceMuted,
            )
            // Reading deepLink.value inside the content makes it recompose with the new intent
            // when onNewIntent sets it.
            MaterialTheme(colorScheme = scheme) { AppNavHost(deepLinkIntent = deepLink.value) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the newest intent rather than the launch one.
        setIntent(intent)
        deepLink.value = intent
    }

    /**
     * The flag lives in the companion, so it outlives recreated activities but starts false again
     * in a new process.
     */
    private companion object { var pushStarted = false }
}
