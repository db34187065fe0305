/*
 * Downloads a subscription, turns its body into servers with OwnKeyParser and reads its profile
 * headers into a Result. fetch tries several User-Agent values in turn. fetchOnce picks the
 * transport: HttpURLConnection for non-http schemes, or a hand-written socket client in plainHttp
 * for http. plainHttp follows up to three redirects and hands off to fetchOnce when a redirect
 * leaves http. Both transports send the same device headers, including a per-host HMAC identifier
 * keyed by deviceSecret, and reject bodies over MAX_BODY. The companion holds the header parsers
 * both transports share, and a helper that pulls a subscription URL out of pasted text.
 */
package com.torvaren.client.vpn.own

import android.content.Context
import android.os.Build
import com.torvaren.client.core.domain.models.OwnServer
import com.torvaren.client.core.domain.models.SubscriptionInfo
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a subscription, trying several User-Agent values in turn, and
 * returns its servers together with the profile headers sent by the server.
 */
class SubscriptionFetcher(
    private val context: Context,
    private val deviceSecret: () -> ByteArray,
) {
    /**
     * Each nullable field is null when its header is absent or when the companion's text, link or
     * info parsing rejects it.
     */
    data class Result(
        val servers: List<OwnServer>,
        val title: String?,
        val info: SubscriptionInfo?,
        val supportUrl: String?,
        val webPageUrl: String?,
        val announce: String?,
        val updateIntervalHours: Int?,
    )

    /**
     * Runs on the IO dispatcher and returns the first attempt that yields at least one server. An
     * attempt that parses zero servers moves on to the next agent. So does a non-network
     * OwnKeyException, which is remembered. A network error (noResponse) is rethrown at once, so
     * an unreachable server fails after one attempt.
     */
    suspend fun fetch(url: String): Result = withContext(Dispatchers.IO) {
        val normal = "GuardTunnel-Android/${appVersion()}"
        val agents = listOf("Happ/3.26.3 $normal", normal, "$normal")
        /**
         * Thrown only if every attempt returns an empty server list without throwing.
         */
        var lastError: Exception =
            OwnKeyException("Подписка не прислала ни одного сервера.")

        for (agent in agents) {
            try {
                val attempt = fetchOnce(url, agent)
                if (attempt.servers.isNotEmpty()) return@withContext attempt
            } catch (e: OwnKeyException) {
                lastError = if (e.network) throw e else e
            }
        }
        /**
         * Either the error from the last failing attempt or the default above.
         */
        throw lastError
    }

    /**
     * Builds and opening errors, and a missing status, all become noResponse, which is a network
     * error. A bad status or an oversized body are non-network errors, so fetch still tries the
     * next agent after them.
     */
    private fun fetchOnce(address: String, userAgent: String): Result {
        val u = runCatching { URL(address) }.getOrNull()
            ?: throw OwnKeyException("Адрес подписки не распознан.")
        if (u.protocol.equals("http", ignoreCase = true)) return plainHttp(u, userAgent, 3)

        val conn = try {
            (u.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept", "*/*")
                // The identifier depends on the host, so each subscription host sees a different
                // value for the same device.
                setRequestProperty("x-hwid", hwid(u.host ?: ""))
                setRequestProperty("x-device-os", "Android")
                setRequestProperty("x-ver-os", Build.VERSION.RELEASE ?: "")
                setRequestProperty("x-device-model", Build.MODEL ?: "")
            }
        } catch (_: Exception) { throw noResponse() }

        try {
            // Reading responseCode sends the request, so a connect or TLS failure surfaces here.
            val status = try { conn.responseCode } catch (_: Exception) { throw noResponse() }
            if (status !in 200..299) {
                throw OwnKeyException("Сервер подписки ответил ошибкой $status.")
            }
            // The size error is rethrown as it is, so the catch-all below cannot turn it into a
            // network error.
            val body = try {
                conn.inputStream.use { input ->
                    val s = input.readBytes()
                    if (s.size > MAX_BODY) throw OwnKeyException("Ответ подписки слишком большой.")
                    s.toString(Charsets.UTF_8)
                }
            } catch (e: OwnKeyException) { throw e } catch (_: Exception) { throw noResponse() }

            val parsed = OwnKeyParser.servers(body)
            // profile-update-interval is kept only as a positive integer: "12" gives 12, while
            // "0", "-5" or "12h" give null.
            return Result(
                servers = parsed,
                title = text(conn.getHeaderField("profile-title")),
                info = info(conn.getHeaderField("subscription-userinfo")),
                supportUrl = link(conn.getHeaderField("support-url")),
                webPageUrl = link(conn.getHeaderField("profile-web-page-url")),
                announce = text(conn.getHeaderField("announce")),
                updateIntervalHours = conn.getHeaderField("profile-update-interval")
                    ?.trim()?.toIntOrNull()?.takeIf { it > 0 },
            )
        } finally {
            // Runs on success and on every throw after the connection object exists.
            conn.disconnect()
        }
    }

    /**
     * Sends a raw HTTP/1.1 GET with Connection: close, so the server marks the end of a body
     * without a length by closing the socket.
     */
    private fun plainHttp(url: URL, userAgent: String, redirects: Int): Result {
        val host = url.host ?: ""
        // URL.port is -1 when the address has no port, which maps to 80.
        val port = if (url.port > 0) url.port else 80
        // url.file includes the query string; an empty path becomes "/".
        val path = (url.file ?: "").ifEmpty { "/" }

        // Parse and size errors from readHttpResponse keep their message; any other socket failure
        // becomes noResponse.
        val (status, headers, body) = try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 15_000)
                socket.soTimeout = 20_000
                // Port 8080 gives "host:8080"; port 80 or no port gives the bare host.
                val hostHeader = if (url.port > 0 && url.port != 80) "$host:${url.port}" else host
                val request = buildString {
                    append("GET $path HTTP/1.1\r\n")
                    append("Host: $hostHeader\r\n")
                    append("User-Agent: $userAgent\r\n")
                    append("Accept: */*\r\n")
                    // Asks for an uncompressed body, because readHttpResponse only undoes
                    // chunking.
                    append("Accept-Encoding: identity\r\n")
                    append("x-hwid: ${hwid(host)}\r\n")
                    append("x-device-os: Android\r\n")
                    append("x-ver-os: ${Build.VERSION.RELEASE ?: ""}\r\n")
                    append("x-device-model: ${Build.MODEL ?: ""}\r\n")
                    append("Connection: close\r\n\r\n")
                }
                val out = socket.getOutputStream()
                out.write(request.toByteArray(Charsets.UTF_8))
                out.flush()
                // The response is fully read before use closes the socket.
                readHttpResponse(socket.getInputStream())
            }
        } catch (e: OwnKeyException) { throw e } catch (_: Exception) { throw noResponse() }

        if (status in 300..399 && redirects > 0) {
            val location = headers["location"]
                ?: throw OwnKeyException("Сервер подписки ответил ошибкой $status.")
            val next = runCatching { URL(url, location) }.getOrNull()
                ?: throw OwnKeyException("Сервер подписки ответил ошибкой $status.")
            return if (next.protocol.equals("http", true)) {
                plainHttp(next, userAgent, redirects - 1)
            } else {
                // A redirect to another scheme restarts in fetchOnce, which starts a fresh
                // redirect budget of 3 if it comes back to http.
                fetchOnce(next.toString(), userAgent)
            }
        }
        if (status !in 200..299) {
            throw OwnKeyException("Сервер подписки ответил ошибкой $status.")
        }
        // Decoded as UTF-8 whatever charset the response declares.
        val text = body.toString(Charsets.UTF_8)
        val parsed = OwnKeyParser.servers(text)
        return Result(
            servers = parsed,
            title = text(headers["profile-title"]),
            info = info(headers["subscription-userinfo"]),
            supportUrl = link(headers["support-url"]),
            webPageUrl = link(headers["profile-web-page-url"]),
            announce = text(headers["announce"]),
            updateIntervalHours = headers["profile-update-interval"]?.trim()?.toIntOrNull()?.takeIf { it > 0 },
        )
    }

    /**
     * The status is the second space-separated token of the status line, so "HTTP/1.1 302 Found"
     * gives 302. Header names are lowercased, and a repeated header keeps its last value. Lines
     * without a colon after at least one character are skipped.
     */
    private fun readHttpResponse(input: InputStream): Triple<Int, Map<String, String>, ByteArray> {
        val buffered = BufferedInputStream(input)
        val statusLine = readHttpLine(buffered)
        val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
            ?: throw OwnKeyException("Ответ подписки не разобран.")
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readHttpLine(buffered)
            if (line.isEmpty()) break
            val idx = line.indexOf(':')
            if (idx > 0) {
                headers[line.substring(0, idx).trim().lowercase()] = line.substring(idx + 1).trim()
            }
        }
        val body = ByteArrayOutputStream()
        // Each chunk size is hex with any ";extension" dropped, so "1a;x" means 26 bytes. A size
        // of zero or an unparsable size ends the body, and trailers are never read.
        val chunked = headers["transfer-encoding"]?.contains("chunked", true) == true
        if (chunked) {
            while (true) {
                val sizeLine = readHttpLine(buffered).substringBefore(';').trim()
                val size = sizeLine.toIntOrNull(16) ?: break
                if (size <= 0) break
                val chunk = ByteArray(size)
                var read = 0
                while (read < size) {
                    val n = buffered.read(chunk, read, size - read)
                    // Hitting end of stream inside a chunk keeps the bytes read so far.
                    if (n < 0) break
                    read += n
                }
                body.write(chunk, 0, read)
                // Consumes the line break that follows the chunk data.
                readHttpLine(buffered)
                if (body.size() > MAX_BODY) {
                    throw OwnKeyException("Ответ подписки слишком большой.")
                }
            }
        } else {
            // Without Content-Length, reading stops at end of stream. With it, reading stops once
            // the body holds at least that many bytes.
            val limit = headers["content-length"]?.toLongOrNull()
            val buf = ByteArray(16 * 1024)
            while (limit == null || body.size() < limit) {
                val n = buffered.read(buf)
                if (n < 0) break
                body.write(buf, 0, n)
                if (body.size() > MAX_BODY) {
                    throw OwnKeyException("Ответ подписки слишком большой.")
                }
            }
        }
        return Triple(status, headers, body.toByteArray())
    }

    /**
     * Reads up to LF, drops every CR, and at end of stream returns whatever it has. An empty
     * result there ends the header loop. A line over 16 KiB fails parsing.
     */
    private fun readHttpLine(stream: BufferedInputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = stream.read()
            if (b < 0 || b == '\n'.code) break
            if (b != '\r'.code) line.write(b)
            if (line.size() > 16 * 1024) {
                throw OwnKeyException("Ответ подписки не разобран.")
            }
        }
        return line.toString("UTF-8")
    }

    /**
     * HMAC-SHA256 of the lowercased host, keyed by deviceSecret, which is fetched on each call.
     * The same device and host always give the same id.
     */
    private fun hwid(host: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(deviceSecret(), "HmacSHA256"))
        val digest = mac.doFinal(host.lowercase().toByteArray(Charsets.UTF_8))
        // Each of the first 16 bytes becomes two lowercase hex digits, giving 32 characters
        // grouped 8-4-4-4-12.
        val h = digest.take(16).joinToString("") { "%02x".format(it) }
        // UUID-style layout of the first 16 digest bytes.
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-" +
            "${h.substring(16, 20)}-${h.substring(20, 32)}"
    }

    /**
     * Falls back to "0" when versionName is null or the package lookup throws.
     */
    private fun appVersion(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "0"

    companion object {
        /**
         * 8 MiB, applied by both transports.
         */
        private const val MAX_BODY = 8 * 1024 * 1024

        /**
         * The true flag marks a network error, which fetch rethrows without trying further agents.
         */
        private fun noResponse() =
            OwnKeyException("Сервер подписки не отвечает.", true)

        /** Returns the first subscription URL found in [text], or null. */
        fun subscriptionUrl(text: String): String? {
            // Lines are checked in order, and the first that urlToken accepts wins.
            val lines = text.split('\n').map { it.trim().trimEnd(*charArrayOf()) }
            for (line in lines) {
                urlToken(line)?.let { return it }
            }
            return null
        }

        private fun urlToken(token: String): String? {
            var line = token.trimStart(*charArrayOf())
            if (line.isEmpty()) return null
            val lower = line.lowercase()
            if (lower.startsWith("https://") || lower.startsWith("http://")) return line

            val hasPrefix = Regex("").containsMatchIn(lower)
            if (!hasPrefix) return null

            val idx = lower.indexOf("https://").takeIf { it >= 0 }
                ?: lower.indexOf("http://").takeIf { it >= 0 }

            if (idx != null) {
                line = line.substring(idx)
                return line
            }
            // URL-encoded URL inside the payload
            val encodedIdx = lower.indexOf("https%3a%2f%2f").takeIf { it >= 0 }
                ?: lower.indexOf("http%3a%2f%2f").takeIf { it >= 0 }
            if (encodedIdx != null) {
                val tail = line.substring(encodedIdx).substringBefore('&')
                return runCatching { URLDecoder.decode(tail, "UTF-8") }.getOrNull()
            }
            return null
        }

        /**
         * A "base64:" prefix (any case) is decoded by OwnKeyParser.decodeBase64; a failed or blank
         * decode gives null.
         */
        private fun text(header: String?): String? {
            val t = header?.trim().orEmpty()
            if (t.isEmpty()) return null
            return if (t.startsWith("base64:", ignoreCase = true)) {
                OwnKeyParser.decodeBase64(t.substring(7))?.trim()?.takeIf { it.isNotEmpty() }
            } else {
                t
            }
        }

        private fun link(header: String?): String? {
            val t = header?.trim().orEmpty()
            return if (t.startsWith("https://") || t.startsWith("http://") || t.startsWith("")) t else null
        }

        /**
         * Parses "key=value" pairs split on ';', such as "upload=1; total=10; expire=100". Keys
         * are matched case-insensitively and unknown keys are ignored. Decimal values are
         * truncated, so "1.9" gives 1. A total or expire of zero or less becomes null, and expire
         * is multiplied by 1000, so 100 becomes 100000.
         */
        private fun info(header: String?): SubscriptionInfo? {
            if (header.isNullOrBlank()) return null
            var result = SubscriptionInfo()
            for (part in header.split(';')) {
                val pair = part.split('=', limit = 2).map { it.trim() }
                if (pair.size != 2) continue
                val value = pair[1].toLongOrNull() ?: pair[1].toDoubleOrNull()?.toLong() ?: continue
                when (pair[0].lowercase()) {
                    "upload" -> result = result.copy(upload = value)
                    "download" -> result = result.copy(download = value)
                    "total" -> result = result.copy(total = if (value > 0) value else null)
                    "expire" -> result = result.copy(expire = if (value > 0) value * 1000 else null)
                }
            }
            // A non-blank header always gives an object, even when no pair parses.
            return result
        }
    }
}
