package com.torvaren.client.vpn

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

/**
 * Связь UI и процесса ядра: события ядра идут внутренними broadcast'ами,
 * адресованными только нашему пакету, а снимок состояния лежит в файле.
 */
object CoreIpc {

    const val EVENT_CORE_UP       = "com.torvaren.client.vpn.CORE_UP"
    const val EVENT_CORE_FAILED   = "com.torvaren.client.vpn.CORE_FAILED"
    const val EVENT_CORE_STOPPED  = "com.torvaren.client.vpn.CORE_STOPPED"
    const val EVENT_REVOKED       = "com.torvaren.client.vpn.CORE_REVOKED"
    const val EVENT_TRAFFIC       = "com.torvaren.client.vpn.CORE_TRAFFIC"
    /** Сессия ядра деградировала. */
    const val EVENT_CORE_DEGRADED = "com.torvaren.client.vpn.CORE_DEGRADED"

    const val EXTRA_REASON    = "reason"
    const val EXTRA_BYTES_IN  = "bytes_in"
    const val EXTRA_BYTES_OUT = "bytes_out"

    data class Event(
        val action: String,
        val reason: String = "",
        val bytesIn: Long = 0L,
        val bytesOut: Long = 0L,
    )

    /**
     * tryEmit never suspends: with no subscribers an event is dropped, and once 32 events are
     * waiting for a slow collector further events are dropped too.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 32)
    val events: SharedFlow<Event> = _events

    /**
     * The bytes and reason extras are always attached, so receivers get zero or an empty string
     * when the sender leaves them out.
     */
    fun send(context: Context, action: String, reason: String = "", bytesIn: Long = 0L, bytesOut: Long = 0L) {
        context.sendBroadcast(
            Intent(action).apply {
                // The explicit package keeps the broadcast inside this app; receivers in other
                // apps never get core events.
                setPackage(context.packageName)
                putExtra(EXTRA_REASON, reason)
                putExtra(EXTRA_BYTES_IN, bytesIn)
                putExtra(EXTRA_BYTES_OUT, bytesOut)
            }
        )
    }

    /** Регистрирует приёмник событий ядра; полученные события попадают в [events]. */
    fun listen(context: Context) {
        val filter = IntentFilter().apply {
            addAction(EVENT_CORE_UP)
            addAction(EVENT_CORE_FAILED)
            addAction(EVENT_CORE_STOPPED)
            addAction(EVENT_REVOKED)
            addAction(EVENT_TRAFFIC)
            addAction(EVENT_CORE_DEGRADED)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // A broadcast without an action carries no event and is ignored.
                val action = intent?.action ?: return
                _events.tryEmit(
                    Event(
                        action = action,
                        reason = intent.getStringExtra(EXTRA_REASON).orEmpty(),
                        bytesIn = intent.getLongExtra(EXTRA_BYTES_IN, 0L),
                        bytesOut = intent.getLongExtra(EXTRA_BYTES_OUT, 0L),
                    )
                )
            }
        }
        // From Android 13 on a runtime receiver must declare whether it is exported; NOT_EXPORTED
        // stops other apps from injecting fake core events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
    }

    // --- Состояние процесса ядра ---

    /** Суффикс имени процесса ядра. */
    private const val CORE_PROCESS_SUFFIX = ":core"

    /** JSON-файл со снимком состояния ядра. */
    private const val STATUS_FILE = "core-status.json"

    /** Файл-маркер отложенной остановки ядра. Значение — pid процесса, который должен
     *  завершиться. */
    private const val STOPPING_FILE = "core-stopping"

    /** Снимок состояния ядра. */
    data class CoreStatus(
        val pid: Int,
        val state: String,          // STATE_UP / STATE_BLOCKED
        val locationId: String,
        val country: String,
        val upAt: Long,
        val hy2: Boolean,
        /** Причина состояния; по умолчанию "". */
        val reason: String = "",
        /** Сессия ядра деградировала. */
        val degraded: Boolean = false,
    )

    /** Жив ли процесс ядра: найден ли он среди запущенных процессов приложения. */
    fun isCoreProcessAlive(context: Context): Boolean = coreProcessPid(context) != null

    /** pid процесса ядра или null, если он не найден или запрос не удался. */
    fun coreProcessPid(context: Context): Int? {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val name = context.packageName + CORE_PROCESS_SUFFIX
            // Only the first process whose name is exactly the package name plus ":core" counts; a
            // null process list means no core.
            am.runningAppProcesses
                ?.firstOrNull { it.processName == name }
                ?.pid
        } catch (_: Throwable) {
            // This includes a cast failure or a SecurityException; callers treat the core as
            // stopped.
            null // запрос не удался → считаем, что ядро не запущено
        }
    }

    /** Пишет снимок состояния ядра атомарно (temp + rename). */
    fun writeStatus(context: Context, status: CoreStatus) {
        try {
            val json = JSONObject()
                .put("pid", status.pid)
                .put("state", status.state)
                .put("locationId", status.locationId)
                .put("country", status.country)
                .put("upAt", status.upAt)
                .put("hy2", status.hy2)
                .put("reason", status.reason)
                .put("degraded", status.degraded)
            val dir = context.filesDir
            val tmp = File(dir, "$STATUS_FILE.tmp")
            tmp.writeText(json.toString())
            // If the rename fails, the old snapshot stays as it was and the partial temp file is
            // removed, so readers never see half-written JSON.
            if (!tmp.renameTo(File(dir, STATUS_FILE))) tmp.delete()
        } catch (t: Throwable) {
            Log.w("CoreIpc", "не записал состояние ядра: ${t.message}")
        }
    }

    /** Стирает снимок, если его нет или он принадлежит процессу ownerPid; снимок
     *  другого процесса остаётся. */
    fun clearStatus(context: Context, ownerPid: Int) {
        try {
            val own = readStatus(context)
            // With no readable snapshot the file is deleted too, so a corrupt file does not
            // linger; a snapshot written by a newer core process keeps its file when an older one
            // shuts down.
            if (own == null || own.pid == ownerPid) {
                File(context.filesDir, STATUS_FILE).delete()
            }
        } catch (_: Throwable) {}
    }

    /** Ставит маркер остановки ядра для процесса pid. */
    fun markStopping(context: Context, pid: Int) {
        // Overwriting keeps only the latest pid; a marker for an earlier core is replaced.
        try { File(context.filesDir, STOPPING_FILE).writeText(pid.toString()) }
        catch (_: Throwable) {}
    }

    /** Стоит ли маркер остановки на процесс pid. Нет маркера или он на другой pid — false. */
    fun isStopping(context: Context, pid: Int): Boolean {
        return try {
            // An empty file, non-numeric text or a missing file all make toInt or readText throw
            // and give false.
            File(context.filesDir, STOPPING_FILE).readText().trim().toInt() == pid
        } catch (_: Throwable) { false }
    }

    /** Снимает маркер остановки. */
    fun clearStopping(context: Context) {
        try { File(context.filesDir, STOPPING_FILE).delete() } catch (_: Throwable) {}
    }

    /** Читает снимок состояния или null. */
    fun readStatus(context: Context): CoreStatus? {
        return try {
            val file = File(context.filesDir, STATUS_FILE)
            // A missing file is the normal no-core case and returns null without going through the
            // catch.
            if (!file.exists()) return null
            val j = JSONObject(file.readText())
            // Absent keys fall back to defaults: pid -1, empty strings, zero upAt, false flags, so
            // an older file without reason or degraded still parses.
            CoreStatus(
                pid = j.optInt("pid", -1),
                state = j.optString("state"),
                locationId = j.optString("locationId"),
                country = j.optString("country"),
                upAt = j.optLong("upAt", 0L),
                hy2 = j.optBoolean("hy2", false),
                reason = j.optString("reason"),
                degraded = j.optBoolean("degraded", false),
            )
        } catch (_: Throwable) {
            // Malformed JSON gives null, the same as having no snapshot.
            null
        }
    }

    /** Снимок состояния, если процесс ядра жив, его pid совпадает со снимком и
     *  locationId не пуст; иначе null. */
    fun liveStatus(context: Context): CoreStatus? {
        val status = readStatus(context) ?: return null
        val alivePid = coreProcessPid(context) ?: return null
        // A pid match alone ties the snapshot to the running core; a leftover file from a dead
        // core whose pid was reused by another process would still have a different process name
        // and is not returned.
        if (status.pid != alivePid) return null
        // A snapshot with a blank locationId is not treated as a live session.
        if (status.locationId.isBlank()) return null
        return status
    }

    const val STATE_UP = "up"
    const val STATE_BLOCKED = "blocked"
}
