/*
 * Function object that passes each Boolean unchanged to viewModel.setBlockDnsLeak.
 */
package com.torvaren.client.feature.settings

internal class SetBlockDnsLeakRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { viewModel.setBlockDnsLeak(value) }
}
