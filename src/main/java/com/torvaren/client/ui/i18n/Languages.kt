package com.torvaren.client.ui.i18n

import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * Catalogue of the app's supported UI languages, one entry per locale code.
 *
 * The native name is written in the language's own script, so a user can find
 * their language without reading any of the others.
 */
val LANGUAGES = listOf(
    LanguageEntry("ru", "Русский", "Russian", "🇷🇺"),
    LanguageEntry("en", "English", "English", "🇬🇧"),
    LanguageEntry("de", "Deutsch", "German", "🇩🇪"),
    LanguageEntry("fr", "Français", "French", "🇫🇷"),
    LanguageEntry("es", "Español", "Spanish", "🇪🇸"),
    LanguageEntry("zh", "中文", "Chinese", "🇨🇳"),
    LanguageEntry("ja", "日本語", "Japanese", "🇯🇵"),
    LanguageEntry("ar", "العربية", "Arabic", "🇦🇪"),
    LanguageEntry("pt", "Português", "Portuguese", "🇧🇷"),
    LanguageEntry("it", "Italiano", "Italian", "🇮🇹"),
    LanguageEntry("uk", "Українська", "Ukrainian", "🇺🇦"),
    LanguageEntry("pl", "Polski", "Polish", "🇵🇱"),
    LanguageEntry("tr", "Türkçe", "Turkish", "🇹🇷"),
    LanguageEntry("nl", "Nederlands", "Dutch", "🇳🇱"),
    LanguageEntry("ko", "한국어", "Korean", "🇰🇷"),
    LanguageEntry("vi", "Tiếng Việt", "Vietnamese", "🇻🇳"),
    LanguageEntry("th", "ไทย", "Thai", "🇹🇭"),
    LanguageEntry("id", "Bahasa Indonesia", "Indonesian", "🇮🇩"),
    LanguageEntry("hi", "हिन्दी", "Hindi", "🇮🇳"),
    LanguageEntry("sv", "Svenska", "Swedish", "🇸🇪"),
    LanguageEntry("fi", "Suomi", "Finnish", "🇫🇮"),
    LanguageEntry("da", "Dansk", "Danish", "🇩🇰"),
    LanguageEntry("no", "Norsk", "Norwegian", "🇳🇴"),
    LanguageEntry("cs", "Čeština", "Czech", "🇨🇿"),
    LanguageEntry("sk", "Slovenčina", "Slovak", "🇸🇰"),
    LanguageEntry("hu", "Magyar", "Hungarian", "🇭🇺"),
    LanguageEntry("ro", "Română", "Romanian", "🇷🇴"),
    LanguageEntry("bg", "Български", "Bulgarian", "🇧🇬"),
    LanguageEntry("el", "Ελληνικά", "Greek", "🇬🇷"),
    LanguageEntry("he", "עברית", "Hebrew", "🇮🇱"),
    LanguageEntry("fa", "فارسی", "Persian", "🇮🇷"),
    LanguageEntry("kk", "Қазақша", "Kazakh", "🇰🇿"),
    LanguageEntry("uz", "Oʻzbekcha", "Uzbek", "🇺🇿"),
    LanguageEntry("hy", "Հայերեն", "Armenian", "🇦🇲"),
    LanguageEntry("ka", "ქართული", "Georgian", "🇬🇪"),
)

/**
 * The country region whose flag represents a language, e.g. "gb" for English.
 * Unmapped language codes get the neutral "un".
 */
val LanguageEntry.regionCode: String
    get() = when (code) {
        "ru" -> "ru"
        "en" -> "gb"
        "de" -> "de"
        "fr" -> "fr"
        "es" -> "es"
        "zh" -> "cn"
        "ja" -> "jp"
        "ar" -> "ae"
        "pt" -> "br"
        "it" -> "it"
        "uk" -> "ua"
        "pl" -> "pl"
        "tr" -> "tr"
        "nl" -> "nl"
        "ko" -> "kr"
        "vi" -> "vn"
        "th" -> "th"
        "id" -> "id"
        "hi" -> "in"
        "sv" -> "se"
        "fi" -> "fi"
        "da" -> "dk"
        "no" -> "no"
        "cs" -> "cz"
        "sk" -> "sk"
        "hu" -> "hu"
        "ro" -> "ro"
        "bg" -> "bg"
        "el" -> "gr"
        "he" -> "il"
        "fa" -> "ir"
        "kk" -> "kz"
        "uz" -> "uz"
        "hy" -> "am"
        "ka" -> "ge"
        else -> "un"
    }

/**
 * Resolves the currently active language entry from AppCompatDelegate app-locales.
 * Falls back to the system locale, then to the first (default) entry.
 */
fun currentLanguage(): LanguageEntry {
    // An empty list means no per-app language was chosen, so the app follows the system locale.
    val appLocales = AppCompatDelegate.getApplicationLocales()
    // Only the language part is compared, so "pt-BR" or "en-US" still match their base entries;
    // indexing an empty locale list yields null rather than throwing.
    val code = appLocales[0]?.language ?: Locale.getDefault().language
    // Unsupported languages fall back to the first entry, Russian, so the list order matters:
    // moving another entry to the top changes the default for every unmatched locale. A locale
    // that reports the older code of a language ("iw", "in") is matched by its current one.
    val current = when (code) { "iw" -> "he"; "in" -> "id"; else -> code }
    return LANGUAGES.firstOrNull { it.code == current } ?: LANGUAGES.first()
}
