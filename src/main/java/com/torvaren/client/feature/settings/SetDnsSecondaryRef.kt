/*
 * Function object that passes each String unchanged to viewModel.setDnsSecondary.
 */
package com.torvaren.client.feature.settings

internal class SetDnsSecondaryRef(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.setDnsSecondary(value) }
}
