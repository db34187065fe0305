package com.torvaren.client.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * App-wide modal host. Provided via compositionLocal and backed by a single
 * nullable modal state, so only one modal is visible at a time.
 *
 * Usage:
 *   val modals = LocalModalManager.current
 */
val LocalModalManager = compositionLocalOf<ModalManager> {
    // Reading LocalModalManager outside ProvideModalManager fails fast here instead of handing
    // back a silent default manager.
    error("ModalManager not provided — wrap your UI in ProvideModalManager")
}

@Composable
fun ProvideModalManager(content: @Composable () -> Unit) {
    // Both state and manager are remembered so recomposition keeps the same instance and the open
    // modal survives.
    val modalState = remember { mutableStateOf<ModalData?>(null) }
    val manager = remember { ModalManager(modalState) }
    CompositionLocalProvider(LocalModalManager provides manager) {
        content()
        manager.Render()
    }
}
