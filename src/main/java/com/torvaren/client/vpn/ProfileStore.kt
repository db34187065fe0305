package com.torvaren.client.vpn

import android.content.Context

/** Per tunnel kind ("wg"/"hy2"/"xray"), the [ConnectionProfile] ladder step that last connected. */
class ProfileStore(context: Context) {
    private val prefs = context.getSharedPreferences("vpn_profiles", Context.MODE_PRIVATE)

    fun startIndex(kind: String): Int = prefs.getInt(kind, 0).coerceAtLeast(0)

    fun remember(index: Int, kind: String) {
        prefs.edit().putInt(kind, index).apply()
    }
}
