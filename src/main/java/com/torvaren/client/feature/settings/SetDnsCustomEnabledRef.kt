/*
 * Function object that passes each Boolean unchanged to viewModel.setDnsCustomEnabled.
 */
package com.torvaren.client.feature.settings

internal class SetDnsCustomEnabledRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { viewModel.setDnsCustomEnabled(value) }
}
