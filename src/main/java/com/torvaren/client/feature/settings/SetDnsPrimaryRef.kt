/*
 * Function object that passes each String unchanged to viewModel.setDnsPrimary.
 */
package com.torvaren.client.feature.settings

internal class SetDnsPrimaryRef(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.setDnsPrimary(value) }
}
