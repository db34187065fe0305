/*
 * Describes one dialog and draws it. ModalManager.show stores a ModalData in the shared state, and
 * Render draws an AlertDialog for whatever that state holds. A new modal replaces the current one,
 * and confirming or dismissing sets the state back to null.
 */
package com.torvaren.client.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvaren.client.ui.theme.Brand

/** One app-wide modal: a title, a message and a confirm action. */
data class ModalData(
    val title: String,
    val message: String,
    val confirmLabel: String = "OK",
    val onConfirm: () -> Unit = {},
)

/** Holds the single visible modal. */
class ModalManager(private val state: MutableState<ModalData?>) {
    val current: ModalData? get() = state.value
    fun show(modal: ModalData) { state.value = modal }
    fun dismiss() { state.value = null }
}

@Composable
internal fun ModalManager.Render() {
    val modal = current ?: return
    AlertDialog(
        onDismissRequest = ::dismiss,
        confirmButton = { TextButton(onClick = { dismiss(); modal.onConfirm() }) { Text(modal.confirmLabel, color = Brand.red) } },
        title = { Text(modal.title) },
        text = { Text(modal.message) },
    )
}
