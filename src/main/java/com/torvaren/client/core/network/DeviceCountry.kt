package com.torvaren.client.core.network

import android.content.Context
import android.telephony.TelephonyManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Разрешение кода страны с устройства.
 * Источники по приоритету — SIM, сеть, часовой пояс, локаль; берётся первый
 * осмысленный (две латинские буквы); при неудаче — null.
 */
@Singleton
class DeviceCountry @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Any other exception yields null instead of propagating.
     */
    fun code(): String? = runCatching {
        // Without a TelephonyManager, the SIM and network sources return null and are dropped.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Sources are lambdas, so later ones run only if earlier ones give no valid code. Each is
        // caught on its own, so a throwing source falls through to the next. "ru" becomes "RU",
        // and blank values fail isCountry.
        sequenceOf(
            { tm?.simCountryIso },
            { tm?.networkCountryIso },
            { android.icu.util.TimeZone.getRegion(TimeZone.getDefault().id) },
            { Locale.getDefault().country },
        ).mapNotNull { runCatching(it).getOrNull() }
            .map { it.trim().uppercase(Locale.ROOT) }
            .firstOrNull { isCountry(it) }
    }.getOrNull()

    // Две буквы A–Z, кроме служебных "ZZ" и "XX".
    private fun isCountry(code: String): Boolean =
        code.length == 2 && code.all { c -> c in 'A'..'Z' } && code != "ZZ" && code != "XX"
}
