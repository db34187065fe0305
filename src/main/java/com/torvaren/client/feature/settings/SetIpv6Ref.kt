/*
 * Function object that passes each Boolean unchanged to viewModel.setIpv6.
 */
package com.torvaren.client.feature.settings

internal class SetIpv6Ref(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { viewModel.setIpv6(value) }
}
