/*
 * Renders a weekly traffic statistics screen from the state a StatsViewModel exposes, choosing
 * between a spinner, an error pill and the data cards. The screen collects vm.state and hands the
 * same WeeklyStats object to every card, and each card reads only the fields it draws. The
 * header's refresh pill calls vm.refresh and is disabled while a load is running. Byte counts all
 * go through humanBytesParts, so the hero number and the sparkline card share one 1024-based
 * GB/MB/KB scale. normalizedSeries turns the daily byte list into floats, which SpeedCard rescales
 * against its own maximum when it draws the line.
 */
package com.torvaren.client.feature.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvaren.client.core.network.WeeklyStats
import com.torvaren.client.ui.components.BrandBackdrop
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.components.GlassPill
import com.torvaren.client.ui.theme.Brand

/**
 * Экран статистики — неделя (7 дней, пн-вс) + скорость + KPI строка.
 *
 * Макет:
 *  · Hero — "ВСЕГО ЗА НЕДЕЛЮ" с % vs прошлая неделя
 *  · Bar chart 7 стержней (пн-вс)
 *  · Карточка скорости с мини-спарклайном
 *  · KPI строка: самая долгая · сессий · угроз
 */
@Composable
fun TrafficUsageScreen(
    onBack: () -> Unit,
    vm: StatsViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and the delegated read makes the
    // screen recompose whenever the state changes.
    val state by vm.state.collectAsStateWithLifecycle()

    BrandBackdrop {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { Header(onBack = onBack, onRefresh = vm::refresh, loading = state.isLoading) }
            when {
                // Branch order matters: a reload that already has data falls through to the data
                // branch, so old cards stay visible and only the header pill shows progress.
                state.isLoading && state.data == null -> {
                    item {
                        Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Brand.red, strokeWidth = 2.5.dp, modifier = Modifier.size(28.dp))
                        }
                    }
                }
                // An error is shown only when there is no data yet; a failed refresh over existing
                // data leaves the old cards on screen. With no data, no error and no loading, only
                // the header renders.
                state.error != null && state.data == null -> {
                    item {
                        GlassPill { Text(state.error!!, color = Brand.red, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                    }
                }
                state.data != null -> {
                    val stats = state.data!!
                    item { TotalCard(stats) }
                    item { BarChartCard(stats) }
                    // The card shows the weekly total with an approximate sign, and its line is
                    // drawn from the per-day bytes scaled by 0.55.
                    item {
                        SpeedCard(
                            title = "↓ СКАЧАНО",
                            value = "≈ ${humanBytes(stats.totalBytes)}",
                            icon = Icons.Default.NorthEast,
                            points = normalizedSeries(stats.bytesPerDay, 0.55f),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    item { KpiRow(stats) }
                }
            }
        }
    }
}

@Composable
internal fun Header(onBack: () -> Unit, onRefresh: () -> Unit, loading: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(40.dp).clip(CircleShape)
                .background(Brand.glass2).border(1.dp, Brand.border, CircleShape)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Default.ArrowBack, null, modifier = Modifier.size(18.dp), tint = Brand.onSurface) }
        Spacer(Modifier.width(12.dp))
        Text(
            "Статистика",
            color = Brand.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.weight(1f),
        )
        // Disabling the click while loading stops this pill from firing a second refresh during a
        // running one; the label switches to "..." at the same time.
        GlassPill(modifier = Modifier.clickable(enabled = !loading, onClick = onRefresh), color = Brand.glass2) {
            Text(
                if (loading) "..." else "Неделя",
                color = Brand.onSurface, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
internal fun TotalCard(data: WeeklyStats) {
    GlassCard(modifier = Modifier.fillMaxWidth(), padding = 18.dp) {
        Column {
            Text(
                "ВСЕГО ЗА НЕДЕЛЮ",
                color = Brand.onSurfaceMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Number and unit come back separately, so the unit can be set smaller and aligned to
            // the bottom of the large figure, lifted 6dp to sit near its baseline.
            val (big, unit) = humanBytesParts(data.totalBytes)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(big, color = Brand.onSurface, fontSize = 42.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.width(8.dp))
                Text(unit, color = Brand.onSurfaceMuted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
            }
            // The percentage line is omitted when the value is null. Zero counts as growth and
            // shows "↑ 0%". A negative value is shown without its sign, so -12 becomes "↓ 12%" in
            // the success colour.
            data.weekOverWeekPct?.let { pct ->
                Spacer(Modifier.height(4.dp))
                Text(
                    if (pct >= 0) "↑ $pct% vs прошлая неделя" else "↓ ${-pct}% vs прошлая неделя",
                    color = if (pct >= 0) Brand.red else Brand.success,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
internal fun BarChartCard(data: WeeklyStats) {
    // Any list whose length is not exactly seven is replaced by seven zeros, and the labels fall
    // back the same way on their own, so the chart always has seven columns.
    val values = data.bytesPerDay.takeIf { it.size == 7 } ?: List(7) { 0L }
    // The floor of 1 keeps the division below from hitting zero when every day is zero.
    val max = (values.maxOrNull() ?: 0L).coerceAtLeast(1L)
    val labels = data.dayLabels.takeIf { it.size == 7 } ?: listOf("П", "В", "С", "Ч", "П", "С", "В")
    GlassCard(modifier = Modifier.fillMaxWidth(), padding = 18.dp) {
        Column {
            BoxWithConstraints(Modifier.fillMaxWidth().height(180.dp)) {
                val w = maxWidth
                // Each of the seven slots is w/7 wide. The bar takes 45% of a slot, and only a
                // sixth of the remaining 55% is used as spacing across the six gaps. For w =
                // 280dp: slot 40dp, bar 18dp, gap 22dp, spacing about 3.7dp.
                val barW = (w / 7) * 0.45f
                val gap = (w / 7) * 0.55f
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(gap / 6),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    values.forEachIndexed { i, v ->
                        val frac = (v.toFloat() / max.toFloat()).coerceAtLeast(0.04f)
                        // Every day that ties the maximum gets the peak gradient, so equal peaks
                        // are all highlighted.
                        val isPeak = v == max && v > 0
                        Box(
                            Modifier.weight(1f),
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            Box(
                                Modifier
                                    .width(barW)
                                    .fillMaxHeight(frac)
                                    .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp))
                                    .background(
                                        if (isPeak)
                                            Brush.verticalGradient(listOf(Color(0xFFE1343D), Brand.red, Brand.red.copy(alpha = 0.7f)))
                                        else
                                            Brush.verticalGradient(listOf(Brand.red.copy(alpha = 0.85f), Brand.red.copy(alpha = 0.6f)))
                                    )
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth()) {
                labels.forEach { label ->
                    Text(
                        label, modifier = Modifier.weight(1f),
                        color = Brand.onSurfaceMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

@Composable
internal fun SpeedCard(title: String, value: String, icon: ImageVector, points: List<Float>, modifier: Modifier = Modifier) {
    GlassCard(modifier = modifier, padding = 14.dp, radius = 20.dp) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, modifier = Modifier.size(14.dp), tint = Brand.red)
                Spacer(Modifier.width(6.dp))
                Text(title, color = Brand.onSurfaceMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(value, color = Brand.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Canvas(Modifier.fillMaxWidth().height(40.dp)) {
                // A line needs at least two points; with fewer, the canvas stays empty.
                if (points.size < 2) return@Canvas
                // Points are spread edge to edge, so seven points give six equal intervals.
                val stepX = size.width / (points.size - 1)
                // The 0.01 floor avoids dividing by zero for an all-zero series. Canvas y grows
                // downward, so the maximum value lands at y = 0 and zero lands on the bottom edge.
                val maxV = points.max().coerceAtLeast(0.01f)
                val path = Path()
                points.forEachIndexed { i, v ->
                    val x = i * stepX
                    val y = size.height - (v / maxV) * size.height
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                // The fill copies the line, then closes it through the bottom-right and
                // bottom-left corners, so the gradient covers the area under the curve.
                val fillPath = Path().apply {
                    addPath(path); lineTo(size.width, size.height)
                    lineTo(0f, size.height); close()
                }
                // The fill is drawn before the 2px stroke so the line stays on top of the
                // gradient.
                drawPath(fillPath, Brush.verticalGradient(listOf(Brand.red.copy(alpha = 0.45f), Color.Transparent)))
                drawPath(path, Brand.red, style = Stroke(width = 2f))
            }
        }
    }
}

@Composable
internal fun KpiRow(data: WeeklyStats) {
    GlassCard(modifier = Modifier.fillMaxWidth(), padding = 18.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            KpiCol("Самая долгая", formatMinutes(data.longestSessionMinutes), Modifier.weight(1f))
            VDivider()
            KpiCol("Сессий", "${data.sessions}", Modifier.weight(1f))
            VDivider()
            KpiCol("Угроз", "${data.threatsBlocked}", Modifier.weight(1f), accent = Brand.red)
        }
    }
}

@Composable
private fun KpiCol(title: String, value: String, modifier: Modifier = Modifier, accent: Color = Brand.onSurface) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = Brand.onSurfaceMuted, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun VDivider() {
    // A 1dp by 28dp bar separates the KPI columns; the SpaceBetween arrangement places it between
    // the weighted columns.
    Box(Modifier.width(1.dp).height(28.dp).background(Brand.borderSoft))
}

// ─── Helpers ──────────────────────────────────────────────────────────

private fun humanBytesParts(b: Long): Pair<String, String> {
    // Zero or negative totals are shown as "0 MB" rather than in KB.
    if (b <= 0) return "0" to "MB"
    // Thresholds are 1024-based. For example, 1,610,612,736 bytes gives "1.5 GB", 5,242,880 gives
    // "5.0 MB" and 512,000 gives "500 KB". String.format uses the default locale, so the decimal
    // separator may be a comma.
    val g = b / (1024.0 * 1024 * 1024)
    val m = b / (1024.0 * 1024)
    return when {
        g >= 1 -> "%.1f".format(g) to "GB"
        m >= 1 -> "%.1f".format(m) to "MB"
        else -> "%.0f".format(b / 1024.0) to "KB"
    }
}

internal fun humanBytes(b: Long): String {
    // Joins the number and unit with a space, for example "1.5 GB"; the hero card uses the parts
    // directly instead.
    val (n, u) = humanBytesParts(b); return "$n $u"
}

private fun formatMinutes(min: Int): String {
    // Worked values: 45 gives "45м", 60 gives "1ч" and 135 gives "2ч 15м". Negative input also
    // takes this first branch.
    if (min < 60) return "${min}м"
    val h = min / 60
    val m = min % 60
    return if (m == 0) "${h}ч" else "${h}ч ${m}м"
}

/** Значения для спарклайна: каждое умножается на factor, отрицательные обрезаются до 0. */
internal fun normalizedSeries(bytesPerDay: List<Long>, factor: Float): List<Float> {
    // An empty input becomes seven zeros, so the sparkline draws a flat line along the bottom. A
    // list of any other length keeps that length, and a single value draws nothing.
    if (bytesPerDay.isEmpty()) return List(7) { 0f }
    return bytesPerDay.map { (it * factor).coerceAtLeast(0f) }
}
