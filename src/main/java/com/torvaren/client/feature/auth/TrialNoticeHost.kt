/*
 * Shows a bottom sheet whenever the trial-notice view model holds a notice, and draws nothing once
 * that notice is null. Every way out of the sheet goes through vm.dismiss: swiping it down,
 * tapping outside, the subscribe button or the "understood" text. The subscribe button also calls
 * onOpenSubscription.
 */
package com.torvaren.client.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import com.torvaren.client.core.ui.R
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.theme.Brand

/**
 * Sheet shown once after sign-in when the server has a trial notice: the trial on this device
 * already went to the listed accounts. Either action, or swiping it away, acknowledges it.
 */
@Composable
fun TrialNoticeHost(onOpenSubscription: () -> Unit) {
    // hiltViewModel ties the view model to the nearest ViewModelStoreOwner, so the same instance
    // survives recomposition.
    val vm: TrialNoticeViewModel = hiltViewModel()
    val notice by vm.notice.collectAsState()
    // While notice is null the function returns before ModalBottomSheet, so nothing is drawn.
    val n = notice ?: return

    // Swiping down or tapping the scrim lands in onDismissRequest. skipPartiallyExpanded opens the
    // sheet at full height straight away.
    ModalBottomSheet(
        onDismissRequest = { vm.dismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = Brand.surfaceElevated,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(Brand.red.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_gift), contentDescription = null, modifier = Modifier.size(30.dp), tint = Brand.red)
            }
            Spacer(Modifier.height(16.dp))
            Text("Пробный период уже использован", color = Brand.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            // An empty account list gets the general sentence; otherwise a lead-in that the
            // account lines below complete.
            Text(
                if (n.accounts.isEmpty()) "На этом устройстве пробный период уже был активирован. Оформите подписку, чтобы продолжить пользоваться VPN."
                else "На этом устройстве пробный период уже получили аккаунты:",
                color = Brand.onSurfaceMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            n.accounts.forEach { a ->
                Spacer(Modifier.height(6.dp))
                // Each line is the e-mail, followed by " · ID 42" when publicId is 42; a null
                // publicId leaves just the e-mail.
                Text(
                    a.email + (a.publicId?.let { " · ID $it" } ?: ""),
                    color = Brand.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(20.dp))
            // dismiss runs before onOpenSubscription, so the notice is acknowledged even when
            // navigation leaves this screen.
            PrimaryButton(
                "Оформить подписку",
                onClick = { vm.dismiss(); onOpenSubscription() },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            // Clip comes before clickable so the ripple stays inside the rounded shape. Padding
            // after clickable makes the whole padded area tappable. This action only dismisses.
            Text(
                stringResource(R.string.common_understand),
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { vm.dismiss() }.padding(horizontal = 20.dp, vertical = 10.dp),
                color = Brand.onSurfaceMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
