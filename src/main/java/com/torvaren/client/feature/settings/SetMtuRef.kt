/*
 * Function object that passes each Int unchanged to viewModel.setMtu.
 */
package com.torvaren.client.feature.settings

internal class SetMtuRef(private val viewModel: SettingsViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) { viewModel.setMtu(value) }
}
