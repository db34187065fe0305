/*
 * Builds a full-screen promotions carousel and registers it as a navigation destination under one
 * route. The screen reads a slide list and a loading flag from a Hilt-provided view model and
 * shows one of three states: a dark backdrop while loading, an empty-state message when there are
 * no slides, or a horizontal pager of slide backgrounds. On top of the pager it draws a gradient
 * scrim, a top bar with a back button and page dots, and a white card with title, body and action
 * button for slides whose layout is not STORY. Each slide background is a looping muted video, an
 * image, or a fallback gradient.
 */
package com.torvaren.client.feature.profile

import android.net.Uri
import android.view.View
import android.widget.VideoView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import coil.compose.AsyncImage
import com.torvaren.client.core.network.OnboardingSlide
import com.torvaren.client.core.ui.R
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.theme.Brand

/**
 * Route string used both to register the destination and by callers that navigate to it.
 */
const val ROUTE_PROMOTIONS = "promotions"

/**
 * onBack is passed through unchanged and is the screen's only exit callback, used by every close
 * button and by the card's action button.
 */
fun NavGraphBuilder.promotionsScreen(onBack: () -> Unit) {
    composable(ROUTE_PROMOTIONS) { PromotionsScreen(onBack = onBack) }
}

@Composable
private fun PromotionsScreen(onBack: () -> Unit, vm: PromotionsViewModel = hiltViewModel()) {
    // collectAsState recomposes the screen on each emission of these flows, so the state choice
    // below follows the view model.
    val slides by vm.slides.collectAsState()
    val loading by vm.loading.collectAsState()
    // The page count is a lambda reading slides.size, so the pager picks up a new list without
    // being recreated; a list growing from 0 to 3 slides yields 3 pages.
    val pagerState = rememberPagerState(pageCount = { slides.size })
    // Inset heights push the top bar below the status bar and the bottom card above the navigation
    // bar.
    val navBarHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Loading is checked before emptiness, so an empty list during a load shows the backdrop
        // rather than the empty message.
        when {
            loading -> LoadingBackdrop(onBack = onBack, statusBarHeight = statusBarHeight)

            slides.isEmpty() -> EmptyPromotions(onBack = onBack, statusBarHeight = statusBarHeight)

            else -> {
                // The pager draws only backgrounds; the scrim, top bar and card come later in the
                // same Box, so they are drawn above every page.
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    SlideBackground(slides[page])
                }
                // Glass scrim above image so dots / close stay legible.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.35f),
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.2f),
                                ),
                            ),
                        ),
                )
                // The two equal weighted spacers split the free width, which centres the dots
                // between the 40dp close button and the 40dp trailing spacer.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = statusBarHeight + 12.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CloseButton(onBack = onBack)
                    Spacer(Modifier.weight(1f))
                    // currentPage follows the page nearest the viewport, so the active dot moves
                    // as the user swipes.
                    Dots(count = slides.size, currentIndex = pagerState.currentPage)
                    Spacer(Modifier.weight(1f))
                    // Symmetry balance with CloseButton on left.
                    Spacer(Modifier.size(width = 40.dp, height = 1.dp))
                }
                // getOrNull returns null when currentPage is past the end of the list, which can
                // happen if the list shrinks, and then no card is drawn.
                val slide = slides.getOrNull(pagerState.currentPage)
                // STORY slides get no card, leaving their full creative uncovered.
                if (slide != null && !slide.isStory) {
                    // A null or blank label falls back to the default text, so the button always
                    // has a caption.
                    val ctaLabel = slide.ctaLabel?.takeIf { it.isNotBlank() } ?: "Забрать"
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, bottom = navBarHeight + 24.dp)
                            .clip(RoundedCornerShape(28.dp))
                            .background(Color.White)
                            .padding(horizontal = 22.dp, vertical = 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = slide.title,
                            color = Color(0xFF0F1220),
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = 36.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = slide.body,
                            color = Color(0xFF6B7280),
                            fontSize = 15.sp,
                            lineHeight = 22.sp,
                        )
                        Spacer(Modifier.height(20.dp))
                        // The action button closes the screen through the same onBack as the close
                        // button.
                        PrimaryButton(
                            text = ctaLabel,
                            onClick = onBack,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The match ignores case, so "story" and "Story" also count as STORY.
 */
private val OnboardingSlide.isStory: Boolean
    get() = layout.equals("STORY", ignoreCase = true)

@Composable
private fun SlideBackground(slide: OnboardingSlide) {
    // Priority is video, then image, then gradient; for example mediaType "video" with a blank
    // videoUrl but an imageUrl falls through to the image.
    val isVideo = slide.mediaType.equals("VIDEO", ignoreCase = true) &&
        !slide.videoUrl.isNullOrBlank()
    val isImage = !slide.imageUrl.isNullOrBlank()
    when {
        // Inline video: looping, muted VideoView inside the pager.
        isVideo -> {
            // The non-null assertion holds because isVideo already required a non-blank videoUrl.
            LoopingVideo(url = slide.videoUrl!!)
        }
        // STORY slides use ContentScale.Fit so the whole creative stays
        // visible; other slides use Crop to fill the viewport.
        isImage -> AsyncImage(
            model = slide.imageUrl,
            contentDescription = if (slide.isStory) slide.title else null,
            modifier = Modifier.fillMaxSize(),
            contentScale = if (slide.isStory) ContentScale.Fit else ContentScale.Crop,
        )
        else -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF080B13),
                            Color(0xFF1A2140),
                            Brand.red.copy(alpha = 0.3f),
                        ),
                    ),
                ),
        )
    }
}

/**
 * The VideoView is built once in factory and there is no update block, so it plays the URL present
 * when the view was created; onRelease stops playback when the view leaves composition, such as
 * when its page is disposed.
 */
@Composable
private fun LoopingVideo(url: String) {
    // Once prepared, the player loops muted and starts playback.
    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(Uri.parse(url))
                // Looping, muting and start happen only once the media is prepared, because the
                // MediaPlayer is not ready before then.
                setOnPreparedListener { mp ->
                    mp.isLooping = true
                    // Zero volume on both the left and right channels mutes the video.
                    mp.setVolume(0f, 0f)
                    start()
                }
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                setOnErrorListener { _, _, _ -> true } // swallow playback errors
                visibility = View.VISIBLE
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.stopPlayback() },
    )
}

/**
 * The 40dp size matches the trailing spacer in the carousel top bar, which keeps the dots centred.
 */
@Composable
private fun CloseButton(onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }
}

@Composable
private fun Dots(count: Int, currentIndex: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // One pill is drawn per slide; the active one is 22dp wide and the others 8dp, all 6dp
        // tall.
        repeat(count) { i ->
            val active = i == currentIndex
            // Each index keeps its own animated width, so when the page changes the old dot
            // shrinks while the new one grows.
            val width by animateFloatAsState(if (active) 22f else 8f, label = "promo-dot-w")
            Box(
                modifier = Modifier
                    .size(width = width.dp, height = 6.dp)
                    .clip(CircleShape)
                    .background(if (active) Color.White else Color.White.copy(alpha = 0.45f)),
            )
            // No gap follows the last dot; for 3 slides the row is 22 + 8 + 8 + 2×6 = 50dp wide.
            if (i != count - 1) Spacer(Modifier.size(6.dp))
        }
    }
}

/**
 * While loading, only a close button is shown, so the user can still leave before the slides
 * arrive.
 */
@Composable
private fun LoadingBackdrop(onBack: () -> Unit, statusBarHeight: Dp) {
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF080B13))) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = statusBarHeight + 12.dp, end = 16.dp),
            verticalAlignment = Alignment.Top,
        ) { CloseButton(onBack = onBack) }
    }
}

@Composable
private fun EmptyPromotions(onBack: () -> Unit, statusBarHeight: Dp) {
    // The close-button row and the centred column both fill this Box and overlap; the column
    // centres its content vertically while the row stays at the top.
    Box(modifier = Modifier.fillMaxSize().background(Brand.background)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = statusBarHeight + 12.dp, end = 16.dp),
            verticalAlignment = Alignment.Top,
        ) { CloseButton(onBack = onBack) }
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 96dp tinted circle frames the emoji above the title and message.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(Brand.red.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "🎁", fontSize = 44.sp)
            }
            Spacer(Modifier.height(20.dp))
            // The title and message text come from string resources, unlike the hard-coded labels
            // used elsewhere in this screen.
            Text(
                text = stringResource(R.string.promotions_title),
                color = Brand.onSurface,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.promotions_empty),
                color = Brand.onSurfaceMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
        }
    }
}
