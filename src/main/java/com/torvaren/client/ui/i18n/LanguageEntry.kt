/*
 * Holds one UI language's locale code, native and English names, and flag emoji.
 */
package com.torvaren.client.ui.i18n

data class LanguageEntry(val code: String, val nativeName: String, val englishName: String, val flag: String)
