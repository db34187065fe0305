package com.torvaren.client.feature.ownkeys

import com.torvaren.client.ui.components.AuthSnackController
import kotlinx.coroutines.flow.FlowCollector

/** Shows each collected message in the snack bar, if there is one. */
internal class SnackMessageCollector(private val snack: AuthSnackController?) : FlowCollector<String> {
    /**
     * Does nothing when the snack controller is null; the empty string passed with the message is
     * sent as is.
     */
    override suspend fun emit(value: String) {
        snack?.show(value, "")
    }
}
