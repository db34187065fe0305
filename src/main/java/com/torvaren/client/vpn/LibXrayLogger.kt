/*
 * Sends libXray log callbacks to Android logcat, tagged libXray: errors at error level, everything
 * else at warning.
 */
package com.torvaren.client.vpn

import android.util.Log
import org.amnezia.vpn.protocol.xray.libXray.Logger

class LibXrayLogger : Logger {
    override fun error(s: String) {
        Log.e("libXray", s)
    }

    override fun warning(s: String) {
        Log.w("libXray", s)
    }

    override fun write(msg: ByteArray): Long {
        Log.w("libXray", String(msg, Charsets.UTF_8))
        // Reports every byte as written, so the caller never sees a short write.
        return msg.size.toLong()
    }
}
