/*
 * Turns each inbox item emitted by the repository into an Android system notification. start()
 * creates the channels, starts repository polling and collects arrivals on the main thread. For
 * each arrival it loads the optional image with Coil and then calls show(). show() picks the News
 * or Support channel and group, posts the item and refreshes that group's InboxStyle summary. The
 * summary is built from recentTitles, an in-memory buffer of titles per group that only
 * showGroupSummary() changes.
 */
package com.torvaren.client.feature.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import coil.ImageLoader
import coil.request.ImageRequest
import com.torvaren.client.core.network.InboxItem
import com.torvaren.client.core.ui.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Native Android system notifications for items emitted by NotificationsRepository.arrivals.
 *
 * Two channels (News / Support), BigPictureStyle with image, group-summary
 * (InboxStyle) per channel, deep-link to Inbox.
 */
@Singleton
class SystemPushNotifier @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repo: NotificationsRepository,
) {
    companion object {
        /** Deep link opening the in-app Inbox. */
        const val DEEP_LINK_INBOX = "torvaren://inbox"

        /**
         * Channel ids stay stable across launches because createChannel() skips any channel that
         * already exists.
         */
        private const val CHANNEL_NEWS = "notifications_main"
        private const val CHANNEL_SUPPORT = "notifications_support"
        private const val GROUP_NEWS = "group_news"
        private const val GROUP_SUPPORT = "group_support"
        /**
         * The summary keeps at most this many of the newest titles per group.
         */
        private const val MAX_SUMMARY_LINES = 6
    }

    /**
     * The SupervisorJob stops one failed child from cancelling the scope, and Dispatchers.Main
     * runs the collection and show() on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val notif = NotificationManagerCompat.from(context)
    private val imageLoader: ImageLoader = ImageLoader(context)
    // small per-group buffer of recent titles for the summary InboxStyle
    private val recentTitles = mutableMapOf<String, MutableList<String>>()

    /** Подключает arrivals -> system notification. */
    fun start() {
        // Channels have to exist before the first notify() on API 26 and above, so they are
        // created before polling produces anything.
        ensureChannel()
        repo.startPolling()
        scope.launch {
            repo.arrivals.collect { item ->
                val bmp = item.imageUrl?.takeIf { it.isNotBlank() }?.let { loadBitmap(it) }
                show(item, bmp)
            }
        }
    }

    /**
     * runCatching turns any load failure into null. The result is also null when Coil returns a
     * drawable that is not a BitmapDrawable.
     */
    internal suspend fun loadBitmap(url: String): Bitmap? = runCatching {
        // allowHardware(false) asks Coil for a software bitmap that can be handed to the
        // notification.
        val req = ImageRequest.Builder(context).data(url).allowHardware(false).build()
        imageLoader.execute(req)
            .drawable?.let { (it as? BitmapDrawable)?.bitmap }
    }.getOrNull()

    private fun ensureChannel() {
        // Notification channels exist only from Android O, and older versions post without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        createChannel(CHANNEL_NEWS, "Новости и акции", "Акции, новые серверы, новости сервиса")
        createChannel(CHANNEL_SUPPORT, "Поддержка", "Ответы на ваши обращения")
    }

    private fun createChannel(id: String, name: String, desc: String) {
        // An existing channel is left untouched, so name, description or importance changes made
        // here do not reach installs that already have the channel.
        if (notif.getNotificationChannel(id) != null) return
        val ch = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
        ch.description = desc
        ch.enableLights(true)
        ch.enableVibration(true)
        notif.createNotificationChannel(ch)
    }

    private fun inboxPendingIntent(requestCode: Int): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DEEP_LINK_INBOX)).apply {
            // setPackage limits the deep link to activities in this app.
            setPackage(context.packageName)
            // The pending intent uses FLAG_UPDATE_CURRENT, so a later call with the same request
            // code replaces the extras of the existing one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    internal fun show(item: InboxItem, image: Bitmap? = null) {
        // Android 13+: respect POST_NOTIFICATIONS runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // Without the permission the item is dropped, and the summary buffer is not updated
            // either.
            if (!granted) return
        }
        // A ticketId of null, empty or whitespace sends the item to News, and any other value
        // sends it to Support.
        val isSupport = !item.ticketId.isNullOrBlank()
        val channelId = if (isSupport) CHANNEL_SUPPORT else CHANNEL_NEWS
        val group = if (isSupport) GROUP_SUPPORT else GROUP_NEWS
        val smallIcon = if (isSupport) R.drawable.ic_support else R.drawable.ic_brand_mark
        // For emoji "X" and title "Sale" the title becomes "X Sale". A blank emoji gives just
        // "Sale".
        val contentTitle = buildString {
            item.emoji?.takeIf { it.isNotBlank() }?.let { append(it).append(' ') }
            append(item.title)
        }

        // The item id's hashCode is used as both the request code and the notification id, so a
        // repeat of the same id replaces the earlier notification.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(contentTitle)
            .setContentText(item.body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(inboxPendingIntent(item.id.hashCode()))
            .setGroup(group)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)

        if (image != null) {
            builder.setLargeIcon(image)
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(image)
                        .bigLargeIcon(null as Bitmap?)
                        .setSummaryText(item.body)
                )
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
        }

        // A failure in notify() is swallowed, and the group summary is still posted.
        runCatching { notif.notify(item.id.hashCode(), builder.build()) }

        // group summary InboxStyle for the channel
        showGroupSummary(group, channelId, smallIcon, contentTitle)
    }

    private fun showGroupSummary(group: String, channelId: String, icon: Int, latestTitle: String) {
        // New titles go to the front and the oldest are dropped past six. A seventh arrival
        // therefore removes the first title, and "Новых" never shows more than 6.
        val buf = recentTitles.getOrPut(group) { mutableListOf() }
        buf.add(0, latestTitle)
        while (buf.size > MAX_SUMMARY_LINES) buf.removeAt(buf.lastIndex)

        val inbox = NotificationCompat.InboxStyle().also { style ->
            buf.forEach { style.addLine(it) }
        }
        val summary = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(icon)
            .setContentTitle(if (group == GROUP_SUPPORT) "Ответы поддержки" else "Уведомления")
            .setContentText("Новых: ${buf.size}")
            .setStyle(inbox)
            .setGroup(group)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(inboxPendingIntent(group.hashCode()))
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .build()
        // Each group gets one summary id, so every call replaces that group's previous summary.
        runCatching { notif.notify(group.hashCode(), summary) }
    }
}
