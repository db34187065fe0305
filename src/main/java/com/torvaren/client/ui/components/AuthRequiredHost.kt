/*
 * Shows a short message at the bottom of any screen, with an optional action that can open
 * sign-in. AuthRequiredHost keeps the current snack in remembered state, wraps that state in one
 * AuthSnackController and passes it down through LocalAuthSnackHost. Code below the host changes
 * the snack through that controller, and the host redraws over its content. A snack is cleared
 * after four seconds or when its action is tapped.
 */
package com.torvaren.client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvaren.client.ui.theme.Brand
import kotlinx.coroutines.delay

/** The app-wide snack controller; outside [AuthRequiredHost] it shows nothing. */
internal val LocalAuthSnackHost = staticCompositionLocalOf { AuthSnackController(mutableStateOf(null)) }

/** Provides [LocalAuthSnackHost] and draws its snack at the bottom; the action opens sign-in unless it only dismisses. */
@Composable
fun AuthRequiredHost(onOpenAuth: () -> Unit, content: @Composable () -> Unit) {
    // The state lives in the host and the controller only wraps it, so a change made through the
    // controller recomposes this host.
    val state = remember { mutableStateOf<AuthSnack?>(null) }
    // Remembering the controller keeps one instance across recompositions. The static local then
    // never changes value, so the whole content is not recomposed.
    val controller = remember { AuthSnackController(state) }
    CompositionLocalProvider(LocalAuthSnackHost provides controller) {
        Box(Modifier.fillMaxSize()) {
            // Content is drawn first so the snack row, added later in the Box, sits above it.
            content()
            val snack = state.value
            if (snack != null) {
                // Keyed on the snack, so a different snack restarts the 4 s timer. The equality
                // check keeps a timer from clearing a newer snack that arrived before this effect
                // was cancelled.
                LaunchedEffect(snack) { delay(4_000); if (state.value == snack) controller.dismiss() }
                // The bottom offset is the navigation-bar inset plus 96 dp, so a 48 dp bar puts
                // the snack 144 dp above the screen edge.
                val navBar = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = navBar + 96.dp)
                        .clip(RoundedCornerShape(16.dp)).background(Brand.surfaceElevated)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the message all width left after the action, which keeps its
                    // natural size.
                    Text(snack.message, color = Brand.onSurface, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // A blank label draws no action, so that snack only goes away on its timer.
                    // When there is an action, the snack is dismissed before sign-in is opened.
                    if (snack.actionLabel.isNotBlank()) Text(
                        snack.actionLabel, color = Brand.red, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp))
                            .clickable { controller.dismiss(); if (snack.opensAuth) onOpenAuth() }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
            }
        }
    }
}
