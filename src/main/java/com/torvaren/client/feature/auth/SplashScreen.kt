/*
 * Shows a splash route that plays a bundled video, muted and looping, behind a bottom-aligned
 * progress bar, a loading label and a version footer, then calls onDone. splashScreen registers
 * the route. SplashScreen starts a one-shot effect that sets the progress target to 1, waits
 * LOAD_DURATION_MS and then calls onDone, while animateFloatAsState drives the bar width.
 * SplashVideoBackground builds a MediaPlayer once the TextureView surface is available, keeps it
 * in a remembered holder and releases it on dispose. applyCropFill rescales the texture whenever
 * the video or view size changes, so the video covers the view around its center.
 */
package com.torvaren.client.feature.auth

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.torvaren.client.ui.theme.Brand

import kotlin.math.max

import kotlinx.coroutines.delay

/**
 * ───────────────────────────────────────────────────────────────────────────────
 *  Splash screen — full-screen muted looping background video (crop-to-fill)
 *  + progress bar + version footer.
 *
 *  Прогресс анимируется до 1, затем после [LOAD_DURATION_MS] вызывается onDone.
 * ───────────────────────────────────────────────────────────────────────────────
 */
const val ROUTE_SPLASH = "splash"

/**
 * onDone is passed through unchanged, so the caller decides what navigation follows the splash.
 */
fun NavGraphBuilder.splashScreen(onDone: () -> Unit) {
    composable(ROUTE_SPLASH) {
        SplashScreen(onDone = onDone)
    }
}

/**
 * This is 200 ms longer than PROGRESS_ANIM_DURATION_MS, so the bar reaches full width about 0.2 s
 * before onDone fires.
 */
private const val LOAD_DURATION_MS = 2_000L
private const val PROGRESS_ANIM_DURATION_MS = 1_800

@Composable
private fun SplashScreen(onDone: () -> Unit) {
    val context = LocalContext.current

    // ── Progress: лента прокручивается 0→1 за PROGRESS_ANIM_DURATION_MS ──
    var progress by remember { mutableStateOf(0f) }
    // progress starts at 0 and is set to 1 once, so the animation runs 0→1 over 1800 ms with
    // linear easing; at 900 ms the width fraction is 0.5.
    val progressAnim by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(PROGRESS_ANIM_DURATION_MS, easing = LinearEasing),
        label = "progress",
    )

    // Keyed on Unit, so this runs once per entry into composition; if the screen leaves
    // composition before the delay ends, the coroutine is cancelled and onDone is not called.
    LaunchedEffect(Unit) {
        progress = 1f
        delay(LOAD_DURATION_MS)
        onDone()
    }

    // ── Version name (footer) ────────────────────────────────────────────
    val versionName = remember {
        // Any failure in the package lookup gives the same "v0.0" text as a null versionName.
        runCatching {
            val pm = context.packageManager
            @Suppress("DEPRECATION")
            val pi = pm.getPackageInfo(context.packageName, 0)
            "v${pi.versionName ?: "0.0"}"
        }.getOrElse { "v0.0" }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // ── Fullscreen animated video background ──────────────────────────
        SplashVideoBackground(Modifier.fillMaxSize())

        // ── Bottom column: progress bar + loading text + version ──────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(start = 40.dp, end = 40.dp, bottom = 46.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // ── Progress bar: red → pink gradient fill ────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.55f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0x33FFFFFF)),
            ) {
                // The fraction applies to the track, which is itself 55% of the column width, so
                // the fill grows inside that track only.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progressAnim)
                        .height(3.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(Brand.red, Brand.pink),
                            ),
                        ),
                )
            }

            Spacer(Modifier.height(14.dp))

            Text(
                text = "Загрузка…",
                color = Color(0xFFB0B0B8),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )

            Spacer(Modifier.height(20.dp))

            Text(
                text = versionName,
                color = Color(0xFF6E6E7A),
                fontSize = 10.sp,
                letterSpacing = 1.sp,
            )
        }
    }
}

// ─── Fullscreen video background (crop-to-fill) ──────────────────────────

@Composable
private fun SplashVideoBackground(modifier: Modifier = Modifier) {
    // Held outside AndroidView so the surface callbacks and the dispose effect share one player;
    // it stays null until a surface exists and the asset opens.
    val playerHolder = remember { mutableStateOf<MediaPlayer?>(null) }

    // ── Release the player when leaving composition ───────────────────────
    DisposableEffect(Unit) {
        // stop and release are wrapped separately, so an exception from stop, for example in a
        // state where stopping is not allowed, still lets release run.
        onDispose {
            playerHolder.value?.let { mp ->
                runCatching { mp.stop() }
                runCatching { mp.release() }
            }
            // Clearing the holder stops a later size-change callback from reaching a released
            // player.
            playerHolder.value = null
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            TextureView(ctx).also { tv ->
                tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(
                        surface: SurfaceTexture,
                        w: Int,
                        h: Int,
                    ) {
                        // Without the bundled video the black box stays as a plain placeholder.
                        val afd = runCatching { ctx.assets.openFd("splash_intro.mp4") }.getOrNull() ?: return
                        // The data source must be set before prepareAsync. Because prepareAsync
                        // returns before the player is ready, start is deferred to the prepared
                        // listener.
                        val player = MediaPlayer().apply {
                            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                            // The descriptor is closed right after setDataSource, which
                            // MediaPlayer permits once that call has returned.
                            runCatching { afd.close() }
                            setSurface(Surface(surface))
                            setVolume(0f, 0f)
                            isLooping = true
                            // The video dimensions are reported only once the stream is parsed, so
                            // cropping is first applied here instead of at creation time.
                            setOnVideoSizeChangedListener { _, vw, vh ->
                                applyCropFill(tv, vw, vh)
                            }
                            setOnPreparedListener { start() }
                            prepareAsync()
                        }
                        playerHolder.value = player
                    }

                    // Recomputes the crop from the player's last reported video size; before
                    // preparation that size is 0, and applyCropFill then does nothing.
                    override fun onSurfaceTextureSizeChanged(
                        surface: SurfaceTexture,
                        w: Int,
                        h: Int,
                    ) {
                        val mp = playerHolder.value ?: return
                        applyCropFill(tv, mp.videoWidth, mp.videoHeight)
                    }

                    // Returning true lets the TextureView release the SurfaceTexture; the player
                    // itself is released only by the dispose effect.
                    override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true

                    override fun onSurfaceTextureUpdated(s: SurfaceTexture) { }
                }
            }
        },
    )
}

/** Scale the video texture to fill the view while keeping its aspect ratio (crop). */
private fun applyCropFill(view: TextureView, videoW: Int, videoH: Int) {
    // Guards the divisions below against a zero video or view size.
    if (videoW == 0 || videoH == 0) return
    val viewW = view.width.toFloat()
    val viewH = view.height.toFloat()
    if (viewW <= 0 || viewH <= 0) return

    // Takes the larger ratio so both sides cover the view. Example: view 1080×1920, video
    // 1920×1080 gives max(0.5625, 1.778) = 1.778, scaledW ≈ 3413, scaledH = 1920.
    val scale = max(viewW / videoW, viewH / videoH)
    val scaledW = videoW * scale
    val scaledH = videoH * scale

    val matrix = Matrix()
    // TextureView stretches the frame to the view by default, so the factors are relative to view
    // size: in the example sx ≈ 3413/1080 ≈ 3.16 and sy = 1. The pivot at the center crops the
    // overflow equally on both sides.
    matrix.setScale(
        scaledW / viewW,
        scaledH / viewH,
        viewW / 2f,
        viewH / 2f,
    )
    // Each call replaces the previous transform instead of adding to it.
    view.setTransform(matrix)
}
