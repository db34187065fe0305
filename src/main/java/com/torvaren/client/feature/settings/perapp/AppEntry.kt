/*
 * Holds one app's package name, label, system flag, selection state and optional icon.
 */
package com.torvaren.client.feature.settings.perapp

import android.graphics.drawable.Drawable

data class AppEntry(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    val selected: Boolean,
    val icon: Drawable? = null,
)
