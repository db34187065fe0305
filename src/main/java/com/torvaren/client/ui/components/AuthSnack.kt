package com.torvaren.client.ui.components

/** Snackbar text: a [message] plus an action label. */
internal data class AuthSnack(val message: String, val actionLabel: String, val opensAuth: Boolean = true)
