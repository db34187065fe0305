/*
 * Keeps at most one session snapshot as a JSON string under a single key of a private preferences
 * file, so a later process can read it back. save overwrites it, and clear deletes it. load
 * returns null when nothing is stored or any required field is missing or malformed; only
 * quotaRemaining is optional.
 */
package com.torvaren.client.vpn

import android.content.Context
import org.json.JSONObject

/** The running libxray session, kept so a restarted UI process can adopt the core and resume reporting. */
class SessionSnapshotStore(context: Context) {
    private val prefs = context.getSharedPreferences("vpn_session", Context.MODE_PRIVATE)

    data class Snapshot(
        val corePid: Int,
        val locationId: String,
        val sinceMillis: Long,
        val sessionKey: String,
        val reportedBytes: Long,
        val sliceStartMillis: Long,
        val quotaRemaining: Long?,
        val profileIndex: Int,
        val profileKind: String,
    )

    fun save(s: Snapshot) {
        val j = JSONObject().put("corePid", s.corePid).put("locationId", s.locationId)
            .put("sinceMillis", s.sinceMillis).put("sessionKey", s.sessionKey)
            .put("reportedBytes", s.reportedBytes).put("sliceStartMillis", s.sliceStartMillis)
            .put("profileIndex", s.profileIndex).put("profileKind", s.profileKind)
        // Written only when non-null; load maps an absent key back to null, so the null
        // round-trips.
        s.quotaRemaining?.let { j.put("quotaRemaining", it) }
        prefs.edit().putString(KEY, j.toString()).apply()
    }

    /**
     * runCatching turns a JSON error into null instead of a partial snapshot; the early return
     * covers the case where nothing is stored.
     */
    fun load(): Snapshot? = runCatching {
        val j = JSONObject(prefs.getString(KEY, null) ?: return null)
        Snapshot(
            corePid = j.getInt("corePid"),
            locationId = j.getString("locationId"),
            sinceMillis = j.getLong("sinceMillis"),
            sessionKey = j.getString("sessionKey"),
            reportedBytes = j.getLong("reportedBytes"),
            sliceStartMillis = j.getLong("sliceStartMillis"),
            quotaRemaining = if (j.has("quotaRemaining")) j.getLong("quotaRemaining") else null,
            profileIndex = j.getInt("profileIndex"),
            profileKind = j.getString("profileKind"),
        )
    }.getOrNull()

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "snapshot"
    }
}
