/*
 * Renders a modal bottom sheet where the user enters a voucher code and submits it through
 * onRedeem. Every edit or paste passes through voucherChars before it reaches the local code
 * state. The same canSubmit flag gates both the keyboard Done action and the activate button. The
 * caller owns busy, resultText and errorText, and is asked to reset them through onClearFeedback.
 * When a success message arrives, the sheet waits two seconds, clears the feedback and then
 * dismisses itself.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvaren.client.ui.theme.Brand

import kotlinx.coroutines.delay

/** Разрешённые клиентом символы для поля кода ваучера (ASCII-буквы/цифры и : _ -). */
private fun voucherChars(raw: String): String =
    raw.filter { (it.isLetterOrDigit() && it.code < 128) || it == ':' || it == '_' || it == '-' }
        .take(64)

/**
 * Stateless except for the typed code. Redemption, the busy flag and both messages come from the
 * caller and are only rendered or cleared here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoucherSheet(
    onDismiss: () -> Unit,
    onRedeem: (String) -> Unit,
    busy: Boolean,
    /** Сообщение об успешной активации (показывается зелёным под полем). */
    resultText: String? = null,
    /** Сообщение об ошибке активации (красным). */
    errorText: String? = null,
    /** Сброс сообщений при правке кода. */
    onClearFeedback: () -> Unit = {},
    /** Показать под сообщениями ссылку авторизации. */
    showLoginCta: Boolean = false,
    onLoginClick: () -> Unit = {},
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height and never stops in a
    // half-open state.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val clipboard = LocalClipboardManager.current
    // Plain remember keeps the code across recompositions. It is lost on a configuration change or
    // when the sheet leaves composition.
    var code by remember { mutableStateOf("") }
    // The length check runs on the already filtered text. For example, "1234567890:" is 11
    // characters and passes, while a 10-digit string without the colon does not.
    val canSubmit = code.length >= 11 && !busy

    // После успешной активации даём прочитать сообщение ~2 c и закрываем шторку.
    LaunchedEffect(resultText) {
        // The effect is keyed on resultText. If the caller replaces or nulls the message during
        // the delay, the pending coroutine is cancelled and the sheet stays open.
        if (resultText != null) {
            delay(2000)
            onClearFeedback()
            // Feedback is cleared before dismissing so a stale success message is not shown the
            // next time the sheet opens.
            onDismiss()
        }
    }

    // Swiping down or tapping the scrim calls onDismiss directly, without onClearFeedback, so any
    // messages remain with the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheet,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = SheetBg,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 18.dp)) {
            // A drag handle drawn by hand: a 38×4 dp pill in a translucent muted colour.
            Box(
                Modifier.align(Alignment.CenterHorizontally).width(38.dp).height(4.dp)
                    .clip(CircleShape).background(TextMuted.copy(alpha = 0.35f)),
            )
            Spacer(Modifier.height(16.dp))
            Text("Ваучер", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Text(
                "Перенесите подписку из Telegram-бота: в боте откройте «Другое → Ваучер для приложения», " +
                    "скопируйте код и вставьте сюда. Срок здесь будет идти за сроком бота.",
                color = TextMuted, fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))

            // Поле кода моноширинным шрифтом + «Вставить» из буфера.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .border(1.dp, FieldBorder, RoundedCornerShape(10.dp))
                    .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each edit is filtered, so non-ASCII letters such as Cyrillic are dropped and
                // input beyond 64 characters is cut off. Typing clears only an error, not a
                // success message.
                BasicTextField(
                    value = code,
                    onValueChange = { code = voucherChars(it); if (errorText != null) onClearFeedback() },
                    singleLine = false, maxLines = 2,
                    textStyle = TextStyle(
                        color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    ),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { if (canSubmit) onRedeem(code) }),
                    cursorBrush = SolidColor(Brand.red),
                    decorationBox = { inner ->
                        if (code.isEmpty()) {
                            // The hint is drawn only while the field is empty, underneath the
                            // inner text field in the same decoration box.
                            Text("1234567890:AbC…", color = TextMuted, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                        }
                        inner()
                    },
                    modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                )
                Text(
                    "Вставить",
                    color = Brand.red, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(CircleShape).clickable {
                        // getText can return null, which orEmpty turns into an empty string.
                        val clip = clipboard.getText()?.text.orEmpty()
                        // A blank clipboard leaves the current code untouched. Otherwise the whole
                        // code is replaced rather than inserted at the cursor, and all feedback is
                        // cleared, including a pending success message.
                        if (clip.isNotBlank()) { code = voucherChars(clip); onClearFeedback() }
                    }.padding(horizontal = 10.dp, vertical = 8.dp),
                )
            }

            // Success and error are checked independently, so both banners appear if the caller
            // supplies both messages.
            if (resultText != null) {
                Spacer(Modifier.height(10.dp))
                FeedbackBanner(resultText, Brand.success.copy(alpha = 0.15f), Brand.success, true)
            }
            if (errorText != null) {
                Spacer(Modifier.height(10.dp))
                FeedbackBanner(errorText, Color(0xFF1F2937), Brand.red, false)
            }

            Spacer(Modifier.height(18.dp))
            // While canSubmit is false, the click is disabled and the background fades to 40%
            // alpha.
            Row(
                Modifier.fillMaxWidth().clip(CircleShape)
                    .background(if (canSubmit) Brand.red else Brand.red.copy(alpha = 0.4f))
                    .clickable(enabled = canSubmit) { onRedeem(code) }
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label switches to a checking text while the caller reports busy.
                Text(if (busy) "Проверяем…" else "Активировать", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // Shown only when the caller asks for it. Tapping calls onLoginClick and does not
            // close the sheet.
            if (showLoginCta) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth().clip(CircleShape)
                        .clickable(onClick = onLoginClick)
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Авторизоваться", color = Brand.red, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Extra bottom padding below the last element.
            Spacer(Modifier.height(6.dp))
        }
    }
}
