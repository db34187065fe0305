/*
 * Function object that passes each Int unchanged to viewModel.setHealthcheckInterval.
 */
package com.torvaren.client.feature.settings

internal class SetHealthcheckIntervalRef(private val viewModel: SettingsViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) { viewModel.setHealthcheckInterval(value) }
}
