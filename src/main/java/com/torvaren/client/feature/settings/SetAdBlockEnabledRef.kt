package com.torvaren.client.feature.settings

/**
 * Function object forwarding each toggle value to SettingsViewModel.setAdBlockEnabled unchanged.
 */
internal class SetAdBlockEnabledRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(p0: Boolean) { viewModel.setAdBlockEnabled(p0) }
}
