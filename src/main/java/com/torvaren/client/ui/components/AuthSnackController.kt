/*
 * Keeps the auth snackbar in a shared Compose state: show stores an AuthSnack, dismiss clears it
 * to null, and active reads the current value.
 */
package com.torvaren.client.ui.components

import androidx.compose.runtime.MutableState

/** Shows and dismisses the auth snackbar through a shared state. */
internal class AuthSnackController(private val state: MutableState<AuthSnack?>) {
    val active get() = state.value

    fun show(
        message: String = "Авторизуйтесь для доступа к VPN",
        actionLabel: String = "Войти",
        dismissLabel: String? = null,
    ) {
        // A non-null dismissLabel replaces actionLabel and sets opensAuth to false; without it,
        // actionLabel is used and opensAuth stays true.
        state.value = AuthSnack(message, dismissLabel ?: actionLabel, opensAuth = dismissLabel == null)
    }

    fun dismiss() {
        state.value = null
    }
}
