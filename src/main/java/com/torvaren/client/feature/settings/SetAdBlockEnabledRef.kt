/*
 * Function object that passes each Boolean unchanged to viewModel.setAdBlockEnabled.
 */
package com.torvaren.client.feature.settings

internal class SetAdBlockEnabledRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { viewModel.setAdBlockEnabled(value) }
}
