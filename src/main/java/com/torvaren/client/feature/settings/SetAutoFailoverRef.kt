/*
 * Function object that passes each Boolean unchanged to viewModel.setAutoFailover.
 */
package com.torvaren.client.feature.settings

internal class SetAutoFailoverRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { viewModel.setAutoFailover(value) }
}
