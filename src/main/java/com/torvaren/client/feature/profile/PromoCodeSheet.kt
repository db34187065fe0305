/*
 * Renders a modal bottom sheet where the user types a promo code and submits it. The sheet keeps
 * only the typed text. The caller owns the outcome and passes it back as appliedResult or
 * errorText, which the sheet shows through FeedbackBanner. Any edit normalizes the text and, while
 * an error is shown, asks the caller to clear it. A non-null appliedResult starts a 1.5 s timer
 * that clears feedback and then dismisses. The top-level colors are shared by both composables and
 * are visible to the rest of the package.
 */
package com.torvaren.client.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvaren.client.ui.theme.Brand
import kotlinx.coroutines.delay

val SheetBg = Color(0xFFF7F8FA)
val TextPrimary = Color(0xFF0F172A)
val TextMuted = Color(0xFF6B7280)
val FieldBorder = Color(0xFFE5E7EB)

/**
 * Bottom sheet for promo code redemption.
 * [appliedResult] / [errorText] drive success / error feedback banners; sheet auto-closes 1.5s after success.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PromoCodeSheet(
    onDismiss: () -> Unit,
    onApply: (code: String) -> Unit,
    appliedResult: String? = null,
    errorText: String? = null,
    onClearFeedback: () -> Unit = {},
    showLoginCta: Boolean = false,
    onLoginClick: () -> Unit = {},
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height instead of stopping
    // at a half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The text lives only in remembered state, so it survives recomposition but is lost when the
    // sheet leaves composition; the caller only ever sees it through onApply.
    var code by remember { mutableStateOf("") }

    // Keyed on appliedResult, so a new success message cancels the running countdown and starts a
    // fresh one, while null does nothing. If the sheet leaves composition before the delay ends,
    // the effect is cancelled and neither callback runs. Feedback is cleared before dismissing.
    LaunchedEffect(appliedResult) {
        appliedResult?.let {
            delay(1500)
            onClearFeedback()
            onDismiss()
        }
    }

    // With dragHandle null, the built-in handle is dropped and a bar is drawn inside the column
    // instead. Swipe or outside-tap dismissal calls onDismiss directly, without onClearFeedback.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = SheetBg,
        dragHandle = null,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 18.dp)) {
            // Drag handle
            Box(
                Modifier.align(Alignment.CenterHorizontally).width(38.dp).height(4.dp)
                    .clip(CircleShape).background(TextMuted.copy(alpha = 0.35f)),
            )
            Spacer(Modifier.height(16.dp))
            Text("Промокод", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Text(
                "Введите промокод, чтобы получить бонусные гигабайты, пробный доступ или скидку на подписку.",
                color = TextMuted, fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))

            // Input
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .border(1.dp, FieldBorder, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Input is truncated to 24 characters before it is uppercased and filtered, so
                // rejected characters can leave it shorter than 24. Example: "ab c-12!" becomes
                // "AB C-12!", then the filter yields "ABC-12". isLetterOrDigit also admits
                // non-Latin letters, even though the keyboard requests ASCII.
                BasicTextField(
                    value = code,
                    onValueChange = { new ->
                        code = new.take(24)
                            .uppercase()
                            .filter { it.isLetterOrDigit() || it == '-' }
                        if (errorText != null) onClearFeedback()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    ),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Brand.red),
                    decorationBox = { inner ->
                        if (code.isEmpty()) {
                            // The placeholder is drawn only while code is empty, in the same slot
                            // as the inner field.
                            Text(
                                "Например, FRIEND20",
                                color = TextMuted,
                                fontSize = 15.sp,
                            )
                        }
                        inner()
                    },
                )
            }

            // The success and error banners are independent. If the caller passes both, both show
            // stacked, success first.
            if (appliedResult != null) {
                Spacer(Modifier.height(10.dp))
                FeedbackBanner(
                    text = appliedResult,
                    background = Brand.success.copy(alpha = 0.15f),
                    iconBg = Brand.success,
                    isSuccess = true,
                )
            }
            if (errorText != null) {
                Spacer(Modifier.height(10.dp))
                FeedbackBanner(
                    text = errorText,
                    background = Color(0xFF1F2937),
                    iconBg = Brand.red,
                    isSuccess = false,
                )
            }

            Spacer(Modifier.height(18.dp))

            // The apply button is enabled only when the normalized code has at least 3 characters;
            // below that it is drawn at 40% alpha and ignores clicks. Example: "AB" is disabled,
            // "AB1" is enabled. onApply receives the normalized code, and each tap calls it again.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(CircleShape)
                    .background(if (code.length >= 3) Brand.red else Brand.red.copy(alpha = 0.4f))
                    .clickable(enabled = code.length >= 3) { onApply(code) }
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Применить", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }

            // The login link appears only when showLoginCta is true. Its click goes straight to
            // onLoginClick; the sheet does not dismiss itself.
            if (showLoginCta) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(CircleShape)
                        .clickable(onClick = onLoginClick)
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Авторизоваться", color = Brand.red, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}

/**
 * Draws one feedback row whose background and icon-circle colors come from the caller. isSuccess
 * selects both the icon (check or exclamation) and the text color: dark text suits the light
 * success tint, and white suits the dark error background the sheet passes. The icon has a null
 * contentDescription, so accessibility services read only the text.
 */
@Composable
fun FeedbackBanner(text: String, background: Color, iconBg: Color, isSuccess: Boolean) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(22.dp).clip(CircleShape).background(iconBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (isSuccess) Icons.Filled.Check else Icons.Filled.PriorityHigh,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.width(10.dp))
        // No maxLines is set, so a long message wraps onto further lines and the row grows in
        // height.
        Text(text, color = if (isSuccess) TextPrimary else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
