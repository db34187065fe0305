/*
 * Function object that, when invoked, passes each Boolean unchanged to
 * viewModel.setAutoConnectOnBoot.
 */
package com.torvaren.client.feature.settings

internal class SetAutoConnectOnBootRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { viewModel.setAutoConnectOnBoot(value) }
}
