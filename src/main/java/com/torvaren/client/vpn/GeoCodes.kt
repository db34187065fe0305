package com.torvaren.client.vpn

import java.io.File

/**
 * The tag (country/category) codes present in the installed geodata, parsed straight from
 * `geoip.dat` / `geosite.dat` (plain protobuf, no schema needed). Used to validate
 * `geoip:XX`/`geosite:XX` routing entries.
 */
class GeoCodes private constructor(
    private val geoip: Set<String>,
    private val geosite: Set<String>,
) {
    fun validDomain(value: String): Boolean {
        val v = value.trim()
        if (v.isEmpty()) return false
        val lower = v.lowercase()
        return when {
            lower.startsWith("geosite:") ->
                geosite.contains(v.substringAfter(':').substringBefore('@').uppercase())
            lower.startsWith("ext:") || lower.startsWith("ext-domain:") -> false
            // Only checks that the pattern compiles; other prefixes and plain domains pass
            // unchecked.
            lower.startsWith("regexp:") -> runCatching { Regex(v.substringAfter(':')) }.isSuccess
            else -> true
        }
    }

    fun validIp(value: String): Boolean {
        val v = value.trim()
        if (v.isEmpty()) return false
        val lower = v.lowercase()
        return when {
            lower.startsWith("geoip:") ->
                geoip.contains(v.substringAfter(':').removePrefix("!").uppercase())
            // `ext:` rules are always rejected.
            lower.startsWith("ext:") || lower.startsWith("ext-ip:") -> false
            else -> IP_OR_CIDR.matches(v)
        }
    }

    companion object {
        private val IP_OR_CIDR =
            Regex("^(\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F:]*:[0-9a-fA-F:.]*)(/\\d{1,3})?$")

        /** Parse the codes from the geodata files in [dir]. An unreadable file yields an empty set. */
        fun load(dir: File): GeoCodes =
            GeoCodes(codes(File(dir, "geoip.dat")), codes(File(dir, "geosite.dat")))

        /**
         * Walks the top-level message; any malformed tag, length or unknown wire type stops the
         * scan and keeps the codes found so far.
         */
        private fun codes(file: File): Set<String> {
            val bytes = runCatching { file.readBytes() }.getOrNull() ?: return emptySet()
            val out = mutableSetOf<String>()
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = varint(bytes, pos) ?: break
                pos = p1
                val field = (tag shr 3).toInt()
                val wire = (tag and 7L).toInt()
                if (wire == 2) { // length-delimited: a GeoIP/GeoSite entry
                    val (len, p2) = varint(bytes, pos) ?: break
                    val end = p2 + len.toInt()
                    // A length above Int range wraps negative on toInt, so end can fall before p2;
                    // these checks stop the scan instead of slicing out of range or going back.
                    if (end > bytes.size || len < 0 || end < p2) break
                    if (field == 1) entryCode(bytes, p2, end)?.let { out.add(it.uppercase()) }
                    pos = end
                } else {
                    pos = skip(bytes, pos, wire) ?: break
                }
            }
            return out
        }

        /** Read the `country_code` (field 1) string out of a GeoIP/GeoSite entry message. */
        private fun entryCode(bytes: ByteArray, start: Int, end: Int): String? {
            var pos = start
            while (pos < end) {
                val (tag, p1) = varint(bytes, pos) ?: return null
                pos = p1
                val field = (tag shr 3).toInt()
                val wire = (tag and 7L).toInt()
                if (wire == 2) {
                    val (len, p2) = varint(bytes, pos) ?: return null
                    if (field == 1) {
                        val n = len.toInt()
                        return if (p2 + n <= end && n >= 0) String(bytes, p2, n) else null
                    }
                    // A huge or negative length here would move pos backwards or past end; then
                    // no code comes from this entry.
                    pos = p2 + len.toInt()
                    if (pos < p2) return null
                } else {
                    pos = skip(bytes, pos, wire) ?: return null
                }
            }
            return null
        }

        /**
         * Decodes a base-128 varint, low group first; returns the value and the index after it, or
         * null if the bytes run out or it exceeds ten groups.
         */
        private fun varint(bytes: ByteArray, start: Int): Pair<Long, Int>? {
            var result = 0L
            var shift = 0
            var pos = start
            while (pos < bytes.size && shift < 64) {
                val b = bytes[pos].toInt() and 0xFF
                pos++
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return Pair(result, pos)
                shift += 7
            }
            return null
        }

        /**
         * Wire types 3 and 4 (groups) and anything unknown return null, which ends the parse.
         */
        private fun skip(bytes: ByteArray, start: Int, wire: Int): Int? = when (wire) {
            0 -> varint(bytes, start)?.second
            1 -> if (start + 8 > bytes.size) null else start + 8
            5 -> if (start + 4 > bytes.size) null else start + 4
            else -> null
        }
    }
}
