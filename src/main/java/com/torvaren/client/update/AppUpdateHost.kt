/*
 * Shows a full-screen overlay offering an app update, driven by the state of AppUpdateViewModel.
 * AppUpdateHost asks the view model to check on each start, reads its state and draws nothing
 * while it is Idle; otherwise it passes the version info and the state to UpdateScreen.
 * UpdateScreen puts a scrollable description (icon, title, text, versionLine, Changelog) above a
 * fixed bottom bar whose controls follow the state. The mandatory flag of AppVersionInfo picks the
 * texts, whether "Позже" is offered and what Back does. Button taps go back to the view model's
 * download, install and postpone.
 */
package com.torvaren.client.update

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.torvaren.client.BuildConfig
import com.torvaren.client.R
import com.torvaren.client.core.network.AppVersionInfo
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.theme.Brand

/**
 * Слой «доступно обновление» поверх остального интерфейса.
 *
 * На каждом ON_START вызывается vm.onStart(). В состоянии Idle слой не показывается.
 * Касания поглощаются, чтобы не доходили до контента под слоем.
 * Необязательное обновление можно отложить, обязательное — нельзя.
 */
@Composable
fun AppUpdateHost() {
    // hiltViewModel returns the same instance across recompositions from the current
    // ViewModelStoreOwner, so download progress and state survive while the overlay redraws.
    val vm: AppUpdateViewModel = hiltViewModel()
    
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so if the owner changes, onDispose removes the old observer before a
    // new one is added. A Lifecycle replays events up to its current state to a newly added
    // observer, so onStart also runs once on first composition if the owner is already started.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) vm.onStart()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Each new state from the view model recomposes the host, so switching to Idle removes the
    // whole overlay on the next frame.
    val state by vm.state.collectAsState()
    // Idle — слой не показываем.
    val info = when (val s = state) {
        is AppUpdateViewModel.State.Idle -> return
        is AppUpdateViewModel.State.Available -> s.info
        is AppUpdateViewModel.State.Downloading -> s.info
        is AppUpdateViewModel.State.Ready -> s.info
        is AppUpdateViewModel.State.Failed -> s.info
    }

    // «Назад»: при обязательном обновлении уводим приложение в фон, иначе откладываем обновление.
    val activity = LocalContext.current as? Activity
    // Registered only while the overlay is shown, because Idle returns earlier; while it is active
    // it receives Back before handlers registered before it. If the context is not an Activity,
    // Back does nothing for a mandatory update.
    BackHandler {
        if (info.mandatory) activity?.moveTaskToBack(true) else vm.postpone()
    }

    // Слой на весь экран поглощает все касания.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // The loop never exits on its own; it ends only when the pointer input scope is
                // cancelled as the overlay leaves composition. Being hit, it keeps taps and scrolls
                // from what lies under the overlay; consuming them would cancel its own buttons' taps.
                awaitPointerEventScope { while (true) awaitPointerEvent() }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The full state goes along with info, because UpdateScreen chooses its bottom controls
        // from the state while the texts come from info alone.
        UpdateScreen(
            info = info,
            state = state,
            onUpdate = vm::download,
            onInstall = vm::install,
            onLater = vm::postpone,
        )
    }
}

/**
 *   ┌──────────────────────┐
 *   │    (иконка)  glow    │
 *   │                      │
 *   │   Заголовок          │
 *   │   пояснение          │   ← текст прокручивается
 *   │                      │     если не помещается
 *   │   версия · МБ        │
 *   │   ┌ Что нового ┐     │
 *   │   │ • пункт    │     │
 *   ├──────────────────────┤
 *   │  [Обновить] (CTA)    │   ← кнопки зафиксированы внизу
 *   │     Позже            │
 *   └──────────────────────┘
 *
 */
@Composable
private fun UpdateScreen(
    info: AppVersionInfo,
    state: AppUpdateViewModel.State,
    onUpdate: () -> Unit,
    onInstall: () -> Unit,
    onLater: () -> Unit,
) {
    // The background comes before the insets padding, so it fills the area behind the system bars
    // while the content stays clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.background)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // ── Прокручиваемая часть: на маленьких экранах содержимое прокручивается ──
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // heightIn(min = maxHeight) makes the column at least as tall as the visible area, so
            // Arrangement.Center centers short content. When the content is taller, verticalScroll
            // lets it scroll, and the 24dp padding sits inside that minimum height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // ── Логотип приложения из mipmap (foreground) со свечением ─────────────
                AppIcon()

                Spacer(Modifier.height(32.dp))

                // Title and explanation both switch on mandatory, so a forced update never reads
                // as optional.
                Text(
                    text = if (info.mandatory) "Время обновиться" else "Доступно обновление",
                    color = Brand.onSurface, fontSize = 26.sp,
                    fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = if (info.mandatory)
                        "Эта версия приложения больше не поддерживается. " +
                            "Пожалуйста, обновите приложение."
                    else
                        "Вышла новая версия — в ней исправления и улучшения. Рекомендуем обновиться.",
                    color = Brand.onSurfaceMuted, fontSize = 15.sp,
                    textAlign = TextAlign.Center, lineHeight = 22.sp,
                )

                Spacer(Modifier.height(14.dp))
                // Shown at 70% of the muted color, so the version line reads as secondary to the
                // explanation.
                Text(
                    text = versionLine(info), color = Brand.onSurfaceMuted.copy(alpha = 0.7f),
                    fontSize = 13.sp, textAlign = TextAlign.Center,
                )

                // isNotBlank also skips changelogs made only of whitespace or newlines, and the
                // spacer sits inside the check so no empty gap remains.
                if (info.changelog.isNotBlank()) {
                    Spacer(Modifier.height(28.dp))
                    Changelog(info.changelog)
                }
            }
        }

        // ── Фиксированный низ — кнопки всегда на экране ──────────────
        Column(
            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Downloading shows only the progress bar with no button. Ready offers install, and
            // Failed shows the message with a retry. The else branch covers Available, because
            // Idle never reaches this screen.
            when (state) {
                is AppUpdateViewModel.State.Downloading ->
                    DownloadProgress(state.progress)
                is AppUpdateViewModel.State.Ready -> {
                    PrimaryButton(text = "Установить", onClick = onInstall)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Подтвердите установку в окне Android", color = Brand.onSurfaceMuted,
                        fontSize = 12.sp, textAlign = TextAlign.Center,
                    )
                }
                is AppUpdateViewModel.State.Failed -> {
                    Text(
                        state.message, color = Brand.red, fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry reuses onUpdate, so a failed download starts again through the same
                    // download call as the first attempt.
                    PrimaryButton(text = "Повторить", onClick = onUpdate)
                }
                else -> {
                    PrimaryButton(text = "Обновить", onClick = onUpdate)
                }
            }

            // «Позже» — только для необязательного обновления и не во время скачивания.
            if (!info.mandatory && state !is AppUpdateViewModel.State.Downloading) {
                Spacer(Modifier.height(6.dp))
                // clip comes before clickable so the ripple follows the rounded shape. Padding
                // comes after it, so the 20x10dp margin is part of the touch area.
                Text(
                    "Позже",
                    color = Brand.onSurfaceMuted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onLater)
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/**
 * Логотип приложения (mipmap/ic_launcher_foreground) с мягким красным свечением.
 */
@Composable
private fun AppIcon() {
    Box(
       // Свечение — радиальный градиент за логотипом: в центре плотнее, к краям тает.
        Modifier
            .size(112.dp)
            .drawBehind {
                // For the 112dp box r is about 100.8dp, well past the 56dp half-width, so the glow
                // spreads beyond the box. drawBehind does not clip it.
                val r = size.minDimension * 0.9f
                // The three colors are spread evenly along the radius: 40% red at the center, 14%
                // at about 50dp and fully transparent at r.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            Brand.red.copy(alpha = 0.40f),
                            Brand.red.copy(alpha = 0.14f),
                            Color.Transparent,
                        ),
                        center = center,
                        radius = r,
                    ),
                    radius = r,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so screen readers skip the decorative logo.
        Image(
            painter = painterResource(R.mipmap.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/** Строка вида «v2.2.17  →  v2.3.0  ·  12 МБ»: текущая версия, версия с сервера и размер. */
private fun versionLine(info: AppVersionInfo): String {
    // Always starts with the installed version from BuildConfig, whatever the server returns.
    val sb = StringBuilder().append("v").append(BuildConfig.VERSION_NAME)
    // A null or blank server version drops the arrow part, leaving for example "v2.2.17  ·  12
    // МБ".
    val server = info.versionName?.takeIf { it.isNotBlank() }
    // removePrefix avoids a double prefix: a server value "v2.3.0" and "2.3.0" both print as
    // "v2.3.0".
    if (server != null) sb.append("  →  v").append(server.removePrefix("v"))
    // Size is rounded to whole MiB, at least 1: 2.5 MiB gives 3 МБ, 300 KiB gives 1 МБ. Null or
    // non-positive sizes are left out entirely.
    info.sizeBytes?.takeIf { it > 0 }?.let {
        sb.append("  ·  ").append(Math.round(it / 1_048_576.0).coerceAtLeast(1L)).append(" МБ")
    }
    // With no usable size the result is for example "v2.2.17  →  v2.3.0", with no trailing
    // separator.
    return sb.toString()
}

/** Блок «Что нового»: каждая непустая строка текста — отдельный пункт с маркером. */
@Composable
private fun Changelog(text: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brand.surface)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Что нового", color = Brand.onSurface, fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // Each line is trimmed and empty lines are dropped, so blank lines and surrounding spaces
        // never produce empty bullets.
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "•", color = Brand.red, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 20.sp,
                )
                Spacer(Modifier.width(10.dp))
                // Only one leading marker is removed, "-" checked before "•": "  - Faster sync "
                // becomes "- Faster sync", then " Faster sync", then "Faster sync". In "•-x" only
                // the "•" is stripped.
                Text(
                    text = line.removePrefix("-").removePrefix("•").trim(),
                    color = Brand.onSurfaceMuted, fontSize = 14.sp, lineHeight = 20.sp,
                )
            }
        }
    }
}

/**
 * Прогресс скачивания: полоса заполняется слева направо, поверх — процент.
 */
@Composable
private fun DownloadProgress(progress: Float) {
    // The target is clamped to 0..1 and animated, so the bar never overflows the track and moves
    // smoothly between progress updates instead of jumping.
    val shown by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f), label = "update-progress",
    )
    // The clip on this track also rounds the ends of the fill bar drawn inside it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Brand.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Aligned to CenterStart with fillMaxWidth(shown), the fill grows from the left edge. At
        // shown = 0.3 it covers 30% of the track width.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .fillMaxWidth(shown)
                .background(Brand.gradientCta),
        )
        // The percentage uses the raw progress, not the animated value, so the number updates at
        // once while the bar catches up. toInt truncates, so 0.456 shows 45%.
        Text(
            "Загрузка… ${(100 * progress).toInt()}%", color = Color.White, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
