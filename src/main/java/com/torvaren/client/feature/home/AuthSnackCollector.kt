/*
 * Shows each collected string through the optional auth snack controller, with an empty second
 * argument; a null controller drops it.
 */
package com.torvaren.client.feature.home

import com.torvaren.client.ui.components.AuthSnackController

import kotlinx.coroutines.flow.FlowCollector

internal class AuthSnackCollector(private val authSnack: AuthSnackController?) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        authSnack?.show(value, "")
    }
}
