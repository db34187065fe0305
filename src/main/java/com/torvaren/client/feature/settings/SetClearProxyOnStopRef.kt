/*
 * Function object that passes each Boolean unchanged to viewModel.setClearProxyOnStop.
 */
package com.torvaren.client.feature.settings

internal class SetClearProxyOnStopRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { viewModel.setClearProxyOnStop(value) }
}
