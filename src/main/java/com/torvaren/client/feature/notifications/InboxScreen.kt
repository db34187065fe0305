/*
 * Renders the notifications inbox: it collects the item list from the view model, drops rows whose
 * status is "READ" or whose id was hidden locally, and shows the rest in a keyed LazyColumn of
 * swipe-to-delete cards. A tap, a confirmed swipe or "clear all" goes back to the view model and
 * also writes to the remembered `hidden` map, so rows leave the list before a new list arrives.
 * Each row keeps its own drag offset and armed stage, keyed by item id. Cards take a hash-picked
 * colour and emoji from iconStyle, are shifted by offsetXpx while dragged, and show a relativeTime
 * label.
 */
package com.torvaren.client.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.torvaren.client.core.network.InboxItem
import com.torvaren.client.ui.theme.Brand
import java.time.OffsetDateTime
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

@Composable
fun InboxScreen(onBack: () -> Unit, onOpenTicket: (String) -> Unit = {}, vm: NotificationsViewModel = hiltViewModel()) {
    // The list is collected only while the lifecycle is at least STARTED, and each new list
    // recomposes the filter further down.
    val items by vm.items.collectAsStateWithLifecycle()
    // Client-only hidden set so viewed/deleted notifications leave the inbox
    // right away.
    val hidden = remember { mutableStateMapOf<String, Boolean>() }
    Column(Modifier.fillMaxSize().background(Brand.background)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.ArrowBack, contentDescription = "Назад", tint = Brand.onSurface) }
            Spacer(Modifier.width(6.dp))
            Text("Уведомления", modifier = Modifier.weight(1f), color = Brand.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // Marks everything read and hides all current rows.
            Text(
                "очистить всё",
                color = Brand.onSurfaceMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable {
                        vm.markAllRead()
                        // Only ids in the list captured by this composition are hidden, so items
                        // that arrive after the tap still appear.
                        items.forEach { hidden[it.id] = true }
                    }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
        Text(
            "Смахните вправо, чтобы удалить, и подтвердите вторым свайпом.",
            color = Brand.onSurfaceMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )

        // A hidden id stays filtered out even if the view model later reports another status. The
        // map is held by a plain remember, so it lasts only as long as this composable stays in
        // composition.
        val visible = items.filter { it.status != "READ" && hidden[it.id] != true }
        if (visible.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Уведомлений пока нет", color = Brand.onSurfaceMuted, fontSize = 13.sp)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by item.id so swipe state stays with its row.
                items(visible, key = { it.id }) { item ->
                    val markRead = {
                        if (vm.isOfflineMode) vm.markReadOffline(item.id) else vm.markRead(item.id)
                        hidden[item.id] = true
                    }
                    SwipeToDeleteInboxRow(
                        item = item,
                        onClick = {
                            // Ticket notifications open the ticket thread.
                            if (!item.ticketId.isNullOrBlank()) {
                                // In offline mode a ticket tap only calls openOfflineTicket, so
                                // the row is neither marked read nor hidden.
                                if (vm.isOfflineMode) vm.openOfflineTicket() else {
                                    markRead()
                                    // Copying the ticket id into a local gives the null check a
                                    // plain String to narrow for both calls.
                                    val tid = item.ticketId
                                    if (!tid.isNullOrBlank()) { vm.openTicket(tid); onOpenTicket(tid) }
                                }
                            } else markRead()
                        },
                        onDelete = { markRead() },
                    )
                }
            }
        }
    }
}

/** Two-stage swipe:
 *  - Stage 1: drag right past 60 dp → card rests at 110 dp;
 *    a red "Удалить?" label is revealed underneath.
 *  - Stage 2: from rest, drag another ~90 dp (200 cumulative) → actual delete.
 *  - On release below stage 1, snap back to 0 and reset stage. */
@Composable
private fun SwipeToDeleteInboxRow(item: InboxItem, onClick: () -> Unit, onDelete: () -> Unit) {
    val density = LocalDensity.current
    val restDp = 110
    val stage1TriggerDp = 60
    val deleteTriggerDp = 200
    val maxOffsetDp = 260

    // The dp thresholds become pixels for the current density. At density 2.0 the rest point is
    // 220 px, the stage-1 trigger 120 px, the delete trigger 400 px and the clamp 520 px.
    val stage1RestPx = with(density) { restDp.dp.toPx() }
    val stage1TriggerPx = with(density) { stage1TriggerDp.dp.toPx() }
    val deleteTriggerPx = with(density) { deleteTriggerDp.dp.toPx() }
    val maxOffsetPx = with(density) { maxOffsetDp.dp.toPx() }

    // Reset offset + armed stage when the item id changes.
    val key = item.id
    // Both pieces of state are remembered per id, so a recycled lazy slot that shows another item
    // starts at offset 0 and disarmed.
    var offsetX by remember(key) { mutableStateOf(0f) }
    var armed by remember(key) { mutableStateOf(0) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Background red reveal — revealed as the card travels right past stage 1.
        Row(
            Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(14.dp))
                .background(Brand.red)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Удалить?", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offsetXpx(offsetX.roundToInt())
                .pointerInput(key) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            when {
                                // Worked case at density 2.0: a first drag to 150 px ends above
                                // 120, so the card rests at 220 and armed becomes 1. A second drag
                                // of 200 more reaches 420, which is above 400, so the row is
                                // deleted. A second drag that stops at 300 falls through to the
                                // next branch and rests again at 220.
                                armed == 1 && offsetX > deleteTriggerPx -> {
                                    onDelete()
                                    offsetX = 0f; armed = 0
                                }
                                // One long unarmed drag past 400 px only arms the row, so deleting
                                // always needs a second gesture. Dragging left from rest to below
                                // 120 disarms it and snaps back to 0.
                                offsetX > stage1TriggerPx -> { offsetX = stage1RestPx; armed = 1 }
                                else -> { offsetX = 0f; armed = 0 }
                            }
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            offsetX = (offsetX + dragAmount).coerceIn(0f, maxOffsetPx)
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The card keeps its own click handler, while horizontal drags are picked up by the
            // wrapper box around it.
            InboxCard(item, onClick)
        }
    }
}

@Composable
private fun InboxCard(item: InboxItem, onClick: () -> Unit) {
    // The same hash-derived index gives both the colour and the fallback emoji.
    val (iconBg, iconEmoji) = iconStyle(item)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.surfaceElevated)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The colour is set as the image background, so it stays visible until the image loads.
        // Without an image, a smaller emoji circle is drawn instead.
        if (!item.imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = item.imageUrl,
                contentDescription = null,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(iconBg),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(iconBg),
                contentAlignment = Alignment.Center,
            ) {
                Text(iconEmoji, fontSize = 18.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item.title,
                    color = Brand.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The label is computed during composition and is not refreshed on a timer; it
                // only changes when the row recomposes.
                Text(relativeTime(item.createdAt), color = Brand.onSurfaceMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                item.body,
                color = Brand.onSurfaceMuted,
                fontSize = 12.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Picks a stable color (and fallback emoji) per item from its id hash.
private fun iconStyle(item: InboxItem): Pair<Color, String> {
    val defaultEmojis = listOf("🎁", "🌐", "🔐", "🔔", "⚡")
    val palette = listOf(
        Brand.red,
        Color(0xFF22C55E),
        Color(0xFFEC4899),
        Color(0xFF3B82F6),
        Color(0xFFF59E0B),
    )
    // hashCode can be negative, so the remainder lies in -4..4 and abs brings it into 0..4. For
    // example, a hash of -7 gives -7 % 5 = -2 and an index of 2. Both lists have five entries, so
    // one index serves both. String hashCode is deterministic, so an id always maps to the same
    // style.
    val idx = abs(item.id.hashCode() % palette.size)
    // An emoji sent with the item takes precedence, and the list entry is used only when it is
    // null.
    return palette[idx] to (item.emoji ?: defaultEmojis[idx])
}

/**
 * Measures the child with the incoming constraints and reports the child's own size, so siblings
 * lay out as if there were no offset. Only the placement moves by px, and the parent's rounded
 * clip hides whatever slides outside.
 */
private fun Modifier.offsetXpx(px: Int): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    layout(placeable.width, placeable.height) {
        placeable.placeRelative(IntOffset(px, 0))
    }
}

private fun relativeTime(iso: String): String {
    if (iso.isBlank()) return ""
    // Any parse failure, such as a string without an offset, ends in getOrDefault and yields an
    // empty label.
    return runCatching {
        val then = OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        val diff = System.currentTimeMillis() - then
        // Integer division truncates, so 5,400,000 ms (1.5 h) gives 1 and shows "1 ч". A future
        // timestamp gives a negative diff and falls into the first branch.
        val hours = diff / (60 * 60 * 1000)
        when {
            hours < 1 -> "только что"
            hours < 24 -> "$hours ч"
            // "вчера" means 24 to 47 elapsed hours rather than the previous calendar day. From 48
            // hours on, the first ten characters of the raw ISO string are shown, which is its
            // date part.
            hours < 48 -> "вчера"
            else -> iso.take(10)
        }
    }.getOrDefault("")
}
