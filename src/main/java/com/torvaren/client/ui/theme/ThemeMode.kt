/*
 * Three theme mode values, LIGHT, DARK and SYSTEM, with no data attached.
 */
package com.torvaren.client.ui.theme

enum class ThemeMode { LIGHT, DARK, SYSTEM }
