/*
 * Function object that passes each Int unchanged to viewModel.setLatencyThreshold.
 */
package com.torvaren.client.feature.settings

internal class SetLatencyThresholdRef(private val viewModel: SettingsViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) { viewModel.setLatencyThreshold(value) }
}
