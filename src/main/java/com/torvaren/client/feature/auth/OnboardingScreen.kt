/*
 * Runs a first-launch onboarding flow: a full-screen pager of server-provided slides with a video,
 * image or bundled-drawable background, a white card holding the current slide's text and a
 * call-to-action button, page dots, and a language picker in a bottom sheet. The screen reads
 * slides, loading state and two nullable persisted flags from OnboardingViewModel. It ends through
 * onDone when the user taps the button on the last slide, when loading finishes with no slides, or
 * when the completion flag is already true. On first launch on Android 13 and later it also asks
 * once for the notification permission.
 */
package com.torvaren.client.feature.auth

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import coil.compose.AsyncImage
import com.torvaren.client.core.network.OnboardingSlide
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.i18n.LANGUAGES
import com.torvaren.client.ui.i18n.LanguageEntry
import com.torvaren.client.ui.i18n.currentLanguage
import kotlinx.coroutines.launch

const val ROUTE_ONBOARDING = "onboarding"

/**
 * Registers the screen under ROUTE_ONBOARDING; the caller's onDone decides where navigation goes
 * next, since this screen only calls it and never navigates itself.
 */
fun NavGraphBuilder.onboardingScreen(onDone: () -> Unit) {
    composable(ROUTE_ONBOARDING) {
        OnboardingScreen(onDone = onDone)
    }
}

@Composable
private fun OnboardingScreen(
    onDone: () -> Unit,
    vm: OnboardingViewModel = hiltViewModel(),
) {
    // Slide and flag values come from view-model flows, so every read below recomposes when they
    // change.
    val slides by vm.slides.collectAsState()
    val loading by vm.loading.collectAsState()
    // The page count is a lambda reading slides.size, so the pager follows the list when it
    // arrives after the first composition starts with an empty one.
    val pagerState = rememberPagerState(pageCount = { slides.size })
    val scope = rememberCoroutineScope()
    val alreadyDone by vm.alreadyCompleted.collectAsState()

    // Keyed on both values so it re-checks after each change; finish is called before onDone, the
    // same order the last-slide button uses.
    LaunchedEffect(loading, slides) {
        if (!loading && slides.isEmpty()) {
            // No slides to show — finish right away.
            vm.finish(); onDone()
        }
    }
    // Skip onboarding entirely for users who already finished it before.
    LaunchedEffect(alreadyDone) {
        // Compared with == true because the flag is null until it is known, and null must not end
        // the screen.
        if (alreadyDone == true) onDone()
    }

    // Active app language — initial value from current locales, updated on pick.
    var showLangSheet by remember { mutableStateOf(false) }
    // Seeded from the current locale only when first remembered; a pick updates it before the
    // activity is recreated.
    var currentLang by remember { mutableStateOf(currentLanguage()) }
    val context = LocalContext.current

    // App version name — shown faintly under CTA.
    val appVersionName = remember {
        try {
            // A null versionName or any exception gives an empty string, so the label below then
            // reads just "v.".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Throwable) { "" }
    }

    // Android 13+ requires POST_NOTIFICATIONS to show tray notifications.
    // We ask once, on first launch; the flag prevents re-prompting.
    val notifPrimerShown by vm.notifPrimerShown.collectAsState()
    // The callback runs for both grant and denial, so a single answer is enough to mark the primer
    // as shown.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Regardless of yes/no we never re-prompt.
        vm.markNotifPrimerShown()
    }
    // Re-runs whenever either flag changes; it acts only when both are known and both are false.
    // Below API 33 it does nothing and leaves the flag unset, so later launches repeat the same
    // check.
    LaunchedEffect(notifPrimerShown, alreadyDone) {
        // Wait until both flags are known.
        if (notifPrimerShown == null || alreadyDone == null) return@LaunchedEffect
        // Skip both if already shown OR user already finished onboarding before.
        if (notifPrimerShown == true || alreadyDone == true) return@LaunchedEffect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // Permission was already granted, so no dialog is shown and the primer is only
                // recorded as done.
                vm.markNotifPrimerShown()
            }
        }
    }

    // Inset sizes feed the top-row and card padding so content clears the status bar and the
    // navigation bar.
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBarHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // While slides are empty, including during loading, only the black background is drawn.
        if (slides.isNotEmpty()) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                SlideBackground(slide = slides[page])
            }

            // Subtle top/bottom gradients for legibility over busy video.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.35f),
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.20f),
                            ),
                            startY = 0f,
                        ),
                    ),
            )

            // ── TOP ROW: language pill (left) · page dots (centred) ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = statusBarHeight + 12.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the pill only opens the sheet; the sheet itself is composed after this
                // Box, outside the slide branch.
                LangPill(currentLang) { showLangSheet = true }
                // Equal weights on both sides of the dots split the free width evenly.
                Spacer(Modifier.weight(1f))
                Dots(slides.size, pagerState.currentPage)
                Spacer(Modifier.weight(1f))
                // Symmetric placeholder so the dots stay roughly centred.
                Spacer(Modifier.size(width = 60.dp, height = 1.dp))
            }

            // ── WHITE CARD: title + body + CTA ──
            val slide = slides.getOrNull(pagerState.currentPage)
            if (slide != null) {
                val isLast = pagerState.currentPage == slides.lastIndex
                // A non-blank server label wins; otherwise the fallback depends on position. For
                // example, a label of "  " on page 2 of 3 gives the non-last fallback, and on page
                // 3 it gives the last-page one.
                val ctaLabel = slide.ctaLabel?.takeIf { it.isNotBlank() }
                    ?: if (isLast) "Поехали" else "Далее"

                // Padding before clip gives the outer margin; padding after background gives the
                // card's inner spacing.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = navBarHeight + 24.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(Color.White)
                        .padding(horizontal = 22.dp, vertical = 24.dp),
                ) {
                    Text(
                        slide.title,
                        color = Color(0xFF0F1220),
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 38.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        slide.body,
                        color = Color(0xFF6B7280),
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                    Spacer(Modifier.height(20.dp))
                    PrimaryButton(
                        text = ctaLabel,
                        onClick = {
                            if (isLast) {
                                // Same finish-then-onDone order as the empty-slides path.
                                vm.finish(); onDone()
                            } else {
                                // animateScrollToPage suspends, so it runs in the remembered
                                // scope; this branch never runs on the last page, so currentPage +
                                // 1 stays in range.
                                scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // App version under the CTA.
                    Spacer(Modifier.height(12.dp))
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(
                            "v." + appVersionName,
                            color = Color(0xFF9CA3AF),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }

    // ── Language picker bottom sheet ──
    if (showLangSheet) {
        // skipPartiallyExpanded opens the sheet straight to its full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showLangSheet = false },
            sheetState = sheetState,
            containerColor = Color.White,
            dragHandle = null,
        ) {
            // On a pick, the per-app locale is set, then the activity is recreated. If the context
            // is not an Activity, the recreate step is skipped and only the state and the locale
            // setting change. Picking the language already active still goes through the same
            // steps.
            LangSheetContent(
                current = currentLang,
                onPick = { lang ->
                    currentLang = lang
                    // Per-app locale switch.
                    AppCompatDelegate.setApplicationLocales(
                        LocaleListCompat.forLanguageTags(lang.code),
                    )
                    // Recreate the activity so the new locale takes effect immediately.
                    (context as? Activity)?.recreate()
                    showLangSheet = false
                },
                onClose = { showLangSheet = false },
            )
        }
    }
}

@Composable
private fun SlideBackground(slide: OnboardingSlide) {
    // Video needs both a VIDEO media type, in any letter case, and a non-blank videoUrl. For
    // example, mediaType "video" with a blank videoUrl but an imageUrl set falls through to the
    // image. Each check that fails falls to the next source, ending at the bundled drawable.
    val isVideo = slide.mediaType.equals("VIDEO", ignoreCase = true) && !slide.videoUrl.isNullOrBlank()
    val isImage = !slide.imageUrl.isNullOrBlank()
    when {
        // isVideo already proved videoUrl is non-blank, so the !! cannot throw here.
        isVideo -> LoopingVideoBackground(slide.videoUrl!!)
        isImage -> AsyncImage(
            model = slide.imageUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        else -> FallbackGradient()
    }
}

@Composable
private fun LoopingVideoBackground(url: String) {
    // The factory builds and configures the VideoView once, when the view is created; nothing here
    // reapplies the URL on recomposition.
    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(Uri.parse(url))
                // Playback starts only after preparation, with looping on and volume muted on both
                // channels.
                setOnPreparedListener { mp ->
                    mp.isLooping = true
                    mp.setVolume(0f, 0f)
                    start()
                }
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and the frame is simply left without video.
                setOnErrorListener { _, _, _ -> true }
                visibility = View.VISIBLE
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.stopPlayback() },
    )
}

@Composable
private fun FallbackGradient() {
    // Shown when a slide has neither a usable video nor an image URL.
    Image(
        painter = painterResource(R.drawable.onboarding_fallback),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun LangPill(lang: LanguageEntry, onClick: () -> Unit) {
    // Clip comes before clickable, so the touch ripple keeps the rounded shape.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // White circular bg + emoji flag + small chevron.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Text(lang.flag, fontSize = 22.sp)
        }
        Spacer(Modifier.size(4.dp))
        Text("▾", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Dots(count: Int, currentIndex: Int) {
    // Each dot animates its own width between 8 and 22 dp. For example, with 3 dots and the first
    // active the row settles at 22 + 8 + 8 + 2 × 6 = 50 dp.
    Row(verticalAlignment = Alignment.CenterVertically) {
        for (i in 0 until count) {
            val active = i == currentIndex
            // Called inside the loop, so each index keeps its own animation state between
            // recompositions while the count stays the same.
            val width by animateFloatAsState(
                targetValue = if (active) 22f else 8f,
                label = "dot-w",
            )
            Box(
                modifier = Modifier
                    .size(width = width.dp, height = 6.dp)
                    .clip(CircleShape)
                    .background(if (active) Color.White else Color.White.copy(alpha = 0.45f)),
            )
            // Gaps go only between dots, not after the last one.
            if (i != count - 1) Spacer(Modifier.size(6.dp))
        }
    }
}

@Composable
private fun LangSheetContent(
    current: LanguageEntry,
    onPick: (LanguageEntry) -> Unit,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Close only hides the sheet; no locale is changed.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(Color(0xFFF3F4F6))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) { Text("×", color = Color(0xFF6B7280), fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.size(12.dp))
        Text(
            "Выберите язык",
            color = Color(0xFF0F1220),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // The fixed height gives the lazy list a bounded size inside the sheet; longer lists scroll
    // within those 560 dp.
    LazyColumn(modifier = Modifier.fillMaxWidth().height(560.dp)) {
        items(LANGUAGES) { entry ->
            val isActive = entry.code == current.code
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(entry) }
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF3F4F6)),
                    contentAlignment = Alignment.Center,
                ) { Text(entry.flag, fontSize = 22.sp) }
                Spacer(Modifier.width(14.dp))
                // The weight lets the name take the rest of the row after the flag circle and
                // spacer.
                Text(
                    entry.nativeName,
                    color = if (isActive) Color(0xFF0F1220) else Color(0xFF6B7280),
                    fontSize = 16.sp,
                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
