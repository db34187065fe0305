package com.torvaren.client.feature.settings

/**
 * Forwards the raw string, empty included, to SettingsViewModel.setDnsSecondary without
 * validation.
 */
internal class SetDnsSecondaryRef(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(p0: String) { viewModel.setDnsSecondary(p0) }
}
