/*
 * Function object that passes each Boolean unchanged to viewModel.setKillSwitch.
 */
package com.torvaren.client.feature.settings

internal class SetKillSwitchRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { viewModel.setKillSwitch(value) }
}
