package com.torvaren.client.ui.theme

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.mutableStateOf

/**
 * Источник правды по активной теме. Компоненты читают [Brand.background] и
 * другие «живые» токены — они читают [modeState] в composition, поэтому при
 * смене режима вся UI перерисовывается с новым набором цветов.
 *
 * Режим хранится в SharedPreferences и переживает перезапуск; по умолчанию —
 * тёмная тема.
 */
object AppTheme {
    private const val PREFS = "vpn_ui_prefs"
    private const val KEY_MODE = "theme_mode"

    /**
     * Starts as DARK so components read a valid mode even before init runs.
     */
    private val modeState = mutableStateOf(ThemeMode.DARK)
    /**
     * Defaults to dark, so SYSTEM renders dark until updateSystem has read the configuration.
     */
    private val systemDarkState = mutableStateOf(true)

    /** Текущий выбранный пользователем режим. */
    val mode: ThemeMode get() = modeState.value

    /** Активна ли светлая тема (с учётом SYSTEM). Читается компонентами. */
    val isLight: Boolean
        get() = when (modeState.value) {
            ThemeMode.LIGHT -> true
            ThemeMode.DARK -> false
            ThemeMode.SYSTEM -> !systemDarkState.value
        }

    /** Загрузить сохранённый режим и обновить признак системной тёмной темы. */
    fun init(context: Context) {
        // An unknown or missing saved name falls back to DARK instead of throwing, unlike valueOf.
        modeState.value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODE, null)
            ?.let { saved -> ThemeMode.entries.find { it.name == saved } }
            ?: ThemeMode.DARK
        // Must run after loading the mode so SYSTEM resolves against the current configuration.
        updateSystem(context)
    }

    /** Скорректировать то, тёмная ли системная тема (для режима SYSTEM). */
    fun updateSystem(context: Context) {
        val darkMode =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Only an explicit NIGHT_NO counts as light; UNDEFINED is treated as dark.
        systemDarkState.value = darkMode != Configuration.UI_MODE_NIGHT_NO
    }

    /** Применить и сохранить выбор пользователя. */
    fun setMode(context: Context, mode: ThemeMode) {
        // apply() writes asynchronously, while the state change below takes effect at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MODE, mode.name).apply()
        modeState.value = mode
    }
}
