/*
 * Provides a reusable Compose gate that keeps a screen's content composed beneath an authorization
 * prompt. The outer Box stacks its children in declaration order: content is drawn first, then the
 * scrim, then the optional skip and back controls, then the centered prompt. Nothing is remembered
 * between recompositions. Setting locked to false drops the blur and every overlay layer on the
 * next composition. Login, skip and back are only reported through the callbacks, and navigation
 * is left to the caller.
 */
package com.torvaren.client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvaren.client.ui.theme.Brand

/**
 * Wraps content and, when locked is true, blurs it and covers it with a tap-blocking lock panel
 * offering login and an optional skip. When unlocked, content is shown as is and nothing is
 * layered over it.
 */
@Composable
fun AuthLockedOverlay(
    locked: Boolean,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Только для авторизованных",
    subtitle: String = "Войдите или зарегистрируйтесь, чтобы получить доступ.",
    contentPadding: PaddingValues = PaddingValues(),
    /** Если задано — показывается кнопка «Пропустить» с отступом от статус-бара. */
    onSkip: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The outer container fills the available space and is the stacking parent. The caller's
    // modifier applies here, not to the content layer.
    Box(modifier = modifier.fillMaxSize()) {
        // contentPadding is applied only to this content layer, so the scrim and prompt still
        // cover the full area, including the padded margins. The blur is added through then only
        // while locked, so an unlocked screen carries no blur modifier.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .then(if (locked) Modifier.blur(18.dp) else Modifier)
        ) {
            // Content is composed whether locked or not, at the same position, so its remembered
            // state survives toggling the lock.
            content()
        }
        // Every layer in this branch exists only while locked. Each is declared after the content,
        // so it is drawn above it.
        if (locked) {
            // Scrim swallows taps so the blurred content underneath stays unreachable
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brand.scrim)
                    .clickable(enabled = true) {}
            )
            if (onSkip != null) {
                // The status bar height is read here so the skip label clears it. For example,
                // with a 24.dp status bar the label's top padding is 32.dp.
                val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = statusTop + 8.dp, end = 12.dp),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    // clip precedes clickable, so the press ripple stays inside the rounded 12.dp
                    // shape. The padding after clickable lies inside the clickable bounds, which
                    // enlarges the touch area around the text.
                    Text(
                        "Пропустить",
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onSkip() }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        color = Brand.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            if (onBack != null) {
                // This value is computed separately from the skip label's. With a 24.dp status bar
                // the back button sits 28.dp from the top, in the top-start corner, which is the
                // Box's default alignment.
                val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
                IconButton(onClick = onBack, modifier = Modifier.padding(top = statusTop + 4.dp, start = 4.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Brand.onSurface)
                }
            }
            // The prompt column is declared last, so it is drawn above the scrim and the corner
            // controls. It centers the badge, texts and login button vertically, with 24.dp side
            // margins.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // CircleShape on a box wider than it is tall gives a capsule. The badge is 64.dp
                // wide (a 20.dp icon plus 44.dp of horizontal padding) and 44.dp tall (the icon
                // plus 24.dp of vertical padding).
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Brand.red)
                        .padding(horizontal = 22.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative, so contentDescription is null and the title text
                    // carries the meaning.
                    Icon(Icons.Filled.Lock, contentDescription = null, Modifier.size(20.dp), Color.White)
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    title,
                    color = Brand.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    subtitle,
                    color = Brand.onSurfaceMuted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(20.dp))
                // This uses the same clip, clickable, padding order as the skip label, so the
                // whole gradient pill, padding included, triggers onLogin.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(28.dp))
                        .background(Brand.gradientCta)
                        .clickable { onLogin() }
                        .padding(horizontal = 28.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Авторизоваться",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(6.dp))
                    // The content description is null because the arrow only decorates the label
                    // beside it.
                    Icon(Icons.Filled.ArrowForward, null, Modifier.size(16.dp), tint = Color.White)
                }
            }
        }
    }
}
