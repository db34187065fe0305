package com.torvaren.client.feature.profile

import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat
import com.torvaren.client.ui.components.SubPage
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.i18n.LANGUAGES
import com.torvaren.client.ui.i18n.currentLanguage
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Spacing
import com.torvaren.client.core.ui.R as UiR

/** The app's UI language: a pick sets the per-app locale, which outlives restarts. */
@Composable
fun LanguageScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val current = remember { currentLanguage() }
    SubPage(stringResource(UiR.string.language_title), onBack) {
        Text(stringResource(UiR.string.language_subtitle), color = Brand.onSurfaceMuted, fontSize = 13.sp)
        GlassCard(modifier = Modifier.fillMaxWidth(), padding = Spacing.sm) {
            Column {
                LANGUAGES.forEach { lang ->
                    CheckRow("${lang.flag}  ${lang.nativeName}", lang == current, lang.englishName) {
                        if (lang != current) {
                            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang.code))
                            // Recreated so the new locale takes effect at once, as the onboarding picker does.
                            (context as? Activity)?.recreate()
                        }
                    }
                }
            }
        }
    }
}
