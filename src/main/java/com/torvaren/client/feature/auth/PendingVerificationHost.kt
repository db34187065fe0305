/*
 * Shows a modal bottom sheet whenever the view model exposes a pending verification, with its code
 * drawn as six digit boxes, a copy button and a decline link. The composable collects the view
 * model's pending state and draws nothing while it is null. Swiping or tapping outside the sheet
 * calls vm.dismiss(), and so does the decline link. Copying the code leaves the sheet open.
 */
package com.torvaren.client.feature.auth

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import com.torvaren.client.core.network.PendingVerification
import com.torvaren.client.ui.theme.Brand

/**
 * Auto-popup that watches for cross-device login attempts and shows a bottom
 * sheet with the 6-digit code.
 */
@Composable
fun PendingVerificationHost() {
    val vm: PendingVerificationsViewModel = hiltViewModel()
    val pending by vm.pending.collectAsState()
    // When pending is null the function returns before emitting any UI. The sheet therefore
    // appears and disappears only through recomposition as the state flow changes.
    val verification = pending ?: return

    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val clipboard: ClipboardManager = LocalClipboardManager.current

    // A swipe down or a tap on the scrim ends in the same vm.dismiss() call as the decline link.
    // This composable cannot tell a plain close from a rejection.
    ModalBottomSheet(
        onDismissRequest = { vm.dismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = Brand.surfaceElevated
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A drag handle drawn by hand. It is a 38×4 dp pill in the muted colour at 35% alpha.
            Box(
                modifier = Modifier
                    .size(width = 38.dp, height = 4.dp)
                    .clip(CircleShape)
                    .background(Brand.onSurfaceMuted.copy(alpha = 0.35f))
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Попытка входа в аккаунт",
                color = Brand.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(6.dp))
            // The generic message is used when requesterDeviceLabel is null, empty or only
            // whitespace. Otherwise the label is placed in quotes inside the message.
            Text(
                if (verification.requesterDeviceLabel.isNullOrBlank())
                    "На вашем email пытаются войти с другого устройства.\nЕсли это вы — введите код на новом устройстве."
                else
                    "С устройства «${verification.requesterDeviceLabel}» пытаются войти на ваш аккаунт. Если это вы — введите код там.",
                color = Brand.onSurfaceMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))
            // 6 big digit boxes
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The code is forced to exactly six boxes. For example, "1234" becomes 1, 2, 3, 4
                // and two blank boxes, and "12345678" shows only 123456. The copy button still
                // uses the unmodified code.
                verification.code.padEnd(6, ' ').take(6).forEach { digit ->
                    Box(
                        modifier = Modifier
                            .size(width = 44.dp, height = 56.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Brand.surface),
                        contentAlignment = Alignment.Center
                    ) {
                        // A monospace font gives every digit the same width, so the characters
                        // line up inside the fixed 44 dp boxes.
                        Text(
                            digit.toString(),
                            color = Brand.onSurface,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // Copy & decline buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(28.dp))
                    .background(Brand.red)
                    .clickable {
                        // This copies the raw code, not the padded or truncated display, so a
                        // longer or shorter code is copied as stored.
                        clipboard.setText(AnnotatedString(verification.code))
                    }
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                Text("Скопировать код", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            // Clipping comes before clickable so the ripple follows the rounded shape. Padding
            // comes after it, which enlarges the touch area around the text.
            Text(
                "Это не я — отклонить",
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { vm.dismiss() }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                color = Brand.red,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
