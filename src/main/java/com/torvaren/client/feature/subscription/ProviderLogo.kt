package com.torvaren.client.feature.subscription

import androidx.annotation.DrawableRes
import androidx.compose.ui.unit.Dp

/**
 * Логотип платёжного провайдера: drawable-ресурс и высота отображения.
 */
internal class ProviderLogo(@DrawableRes val res: Int, val height: Dp)
