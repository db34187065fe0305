/*
 * Posts a system notification for each referral event. notify checks the notification permission
 * on Android 13 and later, then builds the title and body from the event subtype. It attaches a
 * tap action that opens the app's launch activity and posts through nm. The first access to nm
 * creates the channel on Android 8 and later, so the channel exists before the first post.
 */
package com.torvaren.client.feature.subscription

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Default client-local notifier — draws a system notification via [NotificationManagerCompat].
 *
 * Title/body templates are hard-coded in Russian here.
 */
@Singleton
class LocalReferralNotifier @Inject constructor(
    @ApplicationContext private val context: Context
) : ReferralNotifier {

    /**
     * Runs ensureChannel once, on first use rather than at injection.
     */
    private val nm by lazy {
        NotificationManagerCompat.from(context).also { ensureChannel() }
    }

    override suspend fun notify(event: ReferralEvent) {
        // Android 13+ requires runtime POST_NOTIFICATIONS; skip silently if it isn't granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // Returning here leaves nm untouched, so without the permission the channel is not
            // created either.
            if (!granted) return
        }

        val (title, body) = titleAndText(event)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent())
            .build()

        // The notification id is the hash of the event id, so a repeated event with the same id
        // replaces the shown notification instead of adding another.
        nm.notify(event.id.hashCode(), notification)
    }

    /**
     * Any kind other than the two named ones, unknown values included, gets the recurring-credit
     * text; a withdrawal shows its reason when present, otherwise the status.
     */
    private fun titleAndText(event: ReferralEvent): Pair<String, String> = when (event) {
        is ReferralEvent.RewardReceived -> when (event.kind) {
            "SINGLE_BONUS" -> "💰 Начисление" to
                "+${format(event.amount)} ₽ — первая покупка приглашённого"
            "DAYS_BONUS" -> "🎁 Бонус к подписке" to
                "+${event.days} дней за приглашение"
            else -> "💰 Рекуррентное начисление" to
                "+${format(event.amount)} ₽"
        }
        is ReferralEvent.TierUp -> "🏆 Новый уровень" to
            "${event.oldTier} → ${event.newTier}"
        is ReferralEvent.WithdrawalStatusChanged ->
            "Заявка на вывод" to (event.reason ?: "Статус: ${event.status}")
    }

    /**
     * Whole amounts drop the fraction, so 150.0 gives "150", while 99.5 gives "99.50" with the
     * default locale's decimal separator.
     */
    private fun format(amount: Double): String =
        if (amount % 1.0 == 0.0) amount.toInt().toString()
        else "%.2f".format(amount)

    /**
     * Returns null when the package has no launch activity, which leaves the notification without
     * a tap action; request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
     * PendingIntent.
     */
    private fun openAppIntent(): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return null
        launch.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        return PendingIntent.getActivity(
            context, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val sys = context.getSystemService(NotificationManager::class.java)
            ?: return
        // An existing channel is left as it is.
        if (sys.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Реферальная программа",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Начисления, повышения уровня, выплаты"
        }
        sys.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "referrals"
    }
}
