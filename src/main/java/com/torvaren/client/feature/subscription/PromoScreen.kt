/*
 * Renders a promo-code activation screen whose whole content follows the view model's state flow.
 * Typed text goes to the view model through setCode and the button calls activate, while the
 * screen reads back code, isLoading, error, errorCode, needsAuth and successDays. A non-null
 * successDays swaps the entry form for a success card. Errors take two routes: TRIAL_ALREADY_USED
 * and needsAuth are shown through the shared snackbar host taken from the composition, and any
 * other error is printed under the button. Private helpers draw the code field, the success card
 * and the Russian plural of "day".
 */
package com.torvaren.client.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torvaren.client.ui.components.BrandBackdrop
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.components.LocalAuthSnackHost
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Radius
import com.torvaren.client.ui.theme.Spacing

/** Экран активации промокода. */
@Composable
fun PromoScreen(
    onBack: () -> Unit,
    vm: PromoViewModel = hiltViewModel(),
) {
    // Collection is tied to the lifecycle, so state updates are only collected while the screen is
    // at least started. Every read of state below recomposes when the flow emits.
    val state by vm.state.collectAsStateWithLifecycle()
    val keyboard = LocalSoftwareKeyboardController.current
    // The host is nullable. Without a provider, both snackbar effects do nothing visible, but
    // ackNeedsAuth is still called.
    val authSnack = LocalAuthSnackHost.current

    // При TRIAL_ALREADY_USED ошибка показывается снекбаром, а не инлайн.
    LaunchedEffect(state.errorCode, state.error) {
        // The effect is keyed on both errorCode and error. It reruns only when one of them
        // changes, so an identical error emitted twice in a row shows one snackbar. The fallback
        // text is used when the code arrives without a message.
        if (state.errorCode == "TRIAL_ALREADY_USED") {
            authSnack?.show(
                message = state.error ?: "Вы уже активировали пробный период на этом устройстве",
                dismissLabel = "Понятно",
            )
        }
    }

    // Неавторизованный ввод промокода → подсказка-снекбар.
    LaunchedEffect(state.needsAuth) {
        // The effect runs again only when needsAuth changes value. The flag must therefore leave
        // true before a second prompt can fire, which is why the acknowledgement follows the show
        // call.
        if (state.needsAuth) {
            authSnack?.show(message = "Авторизуйтесь, чтобы активировать промокод")
            vm.ackNeedsAuth()
        }
    }

    BrandBackdrop {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.md, vertical = Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button is a 40 dp circle. The clip comes before background and
                // clickable so that both the fill and the touch ripple stay round.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Brand.glass2)
                        .border(1.dp, Brand.border, CircleShape)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Brand.onSurface,
                    )
                }
                Spacer(Modifier.width(Spacing.md))
                Text(
                    "Промокод",
                    color = Brand.onSurface,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }

            // Everything below the header is centred horizontally and held 'Spacing.xl' from both
            // sides.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = Spacing.xl),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.size(Spacing.xxxl))
                Box(
                    Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(Brand.red.copy(alpha = 0.18f))
                        .border(1.dp, Brand.red.copy(alpha = 0.55f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.CardGiftcard,
                        contentDescription = null,
                        modifier = Modifier.size(46.dp),
                        tint = Brand.red,
                    )
                }
                Spacer(Modifier.size(Spacing.lg))

                // The value is copied into a local val so the smart cast to non-null Int works for
                // the SuccessCard call.
                val success = state.successDays
                // On success the field, the button and the inline error are all replaced. "Готово"
                // leaves the screen through the same onBack as the arrow.
                if (success != null) {
                    SuccessCard(days = success)
                    Spacer(Modifier.size(Spacing.lg))
                    PrimaryButton(
                        label = "Готово",
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    Text(
                        "Активируйте подарок",
                        color = Brand.onSurface,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Spacer(Modifier.size(Spacing.xs))
                    Text(
                        "Введите промокод, чтобы получить пробный период бесплатно",
                        color = Brand.onSurfaceMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.size(Spacing.xl))

                    // Passing vm::setCode makes the view model the only source of the field's
                    // text. See the comment in CodeField.
                    CodeField(value = state.code, onChange = vm::setCode)
                    Spacer(Modifier.size(Spacing.md))

                    // The keyboard is hidden before activate is called, so the keyboard is already
                    // dismissed when the loading state or an error appears.
                    PrimaryButton(
                        label = "Активировать",
                        onClick = {
                            keyboard?.hide()
                            vm.activate()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.code.length >= 3,
                        loading = state.isLoading,
                    )

                    // Инлайн-ошибка из VM.
                    if (state.error != null && state.errorCode != "TRIAL_ALREADY_USED") {
                        Spacer(Modifier.size(Spacing.sm))
                        Text(
                            state.error ?: "",
                            modifier = Modifier.fillMaxWidth(),
                            color = Brand.red,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    Spacer(Modifier.size(Spacing.xl))
                    GlassCard(
                        modifier = Modifier.fillMaxWidth(),
                        radius = Radius.lg,
                        padding = Spacing.md,
                    ) {}
                }
            }
        }
    }
}

/**
 * Draws the code input inside a glass card. The card has zero padding and the inner Box supplies
 * the spacing, so the placeholder and the text field share one centred area.
 */
@Composable
private fun CodeField(value: String, onChange: (String) -> Unit) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        radius = Radius.lg,
        padding = 0.dp,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg, vertical = Spacing.lg),
            contentAlignment = Alignment.Center,
        ) {
            // The placeholder is drawn under the text field in the same Box and only while the
            // value is empty. It disappears as soon as the first character is accepted back from
            // state.
            if (value.isEmpty()) {
                Text(
                    "PROMO-CODE",
                    color = Brand.onSurfaceMuted,
                    letterSpacing = 4.sp,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // The field is fully controlled: it shows only what the view model hands back as
            // state.code, so any filtering done in onChange appears as the user types.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.titleLarge.copy(
                    color = Brand.onSurface,
                    textAlign = TextAlign.Center,
                    letterSpacing = 4.sp,
                ),
                cursorBrush = SolidColor(Brand.red),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
            )
        }
    }
}

/**
 * Confirms activation and shows the number of granted days. The days value comes directly from
 * state.successDays and is joined with its correctly inflected noun.
 */
@Composable
private fun SuccessCard(days: Int) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        radius = Radius.lg,
        padding = Spacing.lg,
        color = Brand.success.copy(alpha = 0.10f),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Outlined.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Brand.success,
            )
            Spacer(Modifier.size(Spacing.md))
            Text(
                "Промокод активирован",
                color = Brand.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.size(Spacing.xs))
            Text(
                "Пробный период $days ${pluralDays(days)} начислен.",
                color = Brand.onSurfaceMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Picks the Russian form of "day" from the last one and last two digits. For example, 1 and 21
 * give "день", but 11 gives "дней" because 11 % 100 is 11. Likewise 3 and 22 give "дня", while 13
 * gives "дней" since 13 falls in 10..19. The values 0, 5 and 100 fall through to "дней".
 */
private fun pluralDays(n: Int): String = when {
    n % 10 == 1 && n % 100 != 11 -> "день"
    // The 10..19 exclusion covers 12–14, whose last digit 2–4 would otherwise select "дня".
    n % 10 in 2..4 && (n % 100 !in 10..19) -> "дня"
    else -> "дней"
}
