/*
 * Turns pasted text or a subscription body into OwnServer entries. servers tries Xray JSON (an
 * object or an array) first, then share links anywhere in the text, then the whole text decoded
 * from base64 and read again as JSON or links; the first form that applies decides the result.
 * Unreadable entries are dropped rather than failing the input, and each server gets a fresh
 * random UUID as its id.
 */
package com.torvaren.client.vpn.own

import com.torvaren.client.core.domain.models.OwnServer
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Разбор своих ключей: share-ссылки (vless/vmess/trojan/ss/hysteria2/hy2/wireguard),
 * тело подписки в base64 и JSON-конфиги Xray (объект или массив).
 */
object OwnKeyParser {

    private val LINK = Regex("(?<![A-Za-z0-9+.-])(vless|vmess|trojan|ss|hysteria2|hy2|wireguard|wg)://[^\\s\"'<>]+", RegexOption.IGNORE_CASE)

    /**
     * Keys are lower-cased schemes. "shadowsocks" never matches LINK, so it is reached only
     * through an Xray JSON protocol field.
     */
    private val PROTOCOLS = mapOf(
        "vless" to "VLESS", "vmess" to "VMESS", "trojan" to "TROJAN", "ss" to "SHADOWSOCKS",
        "shadowsocks" to "SHADOWSOCKS", "hysteria2" to "HYSTERIA2", "hy2" to "HYSTERIA2",
        "wireguard" to "WIREGUARD", "wg" to "WIREGUARD",
    )

    /** Прокси-ссылки, найденные в тексте. */
    fun links(text: String): List<String> = LINK.findAll(text).map { it.value }.toList()

    /** Серверы из вставленного текста или тела подписки. */
    fun servers(text: String): List<OwnServer> {
        val t = text.trim()
        jsonServers(t)?.let { return it }
        val direct = links(t)
        // Once any link is found, the text is never tried as base64, even if every link fails to
        // parse.
        if (direct.isNotEmpty()) return direct.mapNotNull(::fromLink)
        val decoded = decodeBase64(t)?.trim() ?: return emptyList()
        return jsonServers(decoded) ?: links(decoded).mapNotNull(::fromLink)
    }

    /** base64 обычного и URL-алфавита, с переносами строк и без выравнивания `=`. */
    fun decodeBase64(s: String): String? = runCatching {
        // URL-safe characters become standard ones and padding is stripped, then refilled to a
        // multiple of four: 6 characters get "==", 7 get "=", and 8 get none.
        val clean = s.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/').trimEnd('=')
        String(Base64.getDecoder().decode(clean + "=".repeat((4 - clean.length % 4) % 4)), Charsets.UTF_8)
    }.getOrNull()

    private fun jsonServers(t: String): List<OwnServer>? {
        if (!t.startsWith("{") && !t.startsWith("[")) return null
        return runCatching {
            val arr = if (t.startsWith("[")) JSONArray(t) else JSONArray().put(JSONObject(t))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::fromXrayJson) }
        }.getOrNull()
    }

    private fun fromXrayJson(o: JSONObject): OwnServer? {
        val outs = o.optJSONArray("outbounds") ?: return null
        val all = (0 until outs.length()).mapNotNull { outs.optJSONObject(it) }
        // The outbound tagged proxy wins; otherwise the first whose protocol is not freedom,
        // blackhole or dns is used.
        val proxy = all.firstOrNull { it.optString("tag") == "proxy" }
            ?: all.firstOrNull { it.optString("protocol") !in setOf("freedom", "blackhole", "dns") } ?: return null
        val settings = proxy.optJSONObject("settings") ?: JSONObject()
        // Address and port come from the first vnext entry, else the first servers entry, else
        // settings itself.
        val server = settings.optJSONArray("vnext")?.optJSONObject(0)
            ?: settings.optJSONArray("servers")?.optJSONObject(0) ?: settings
        val host = server.optString("address").ifBlank { return null }
        val stream = proxy.optJSONObject("streamSettings") ?: JSONObject()
        val security = stream.optString("security").ifBlank { null }
        val sni = (stream.optJSONObject("tlsSettings") ?: stream.optJSONObject("realitySettings"))
            ?.optString("serverName")?.ifBlank { null }
        val proto = proxy.optString("protocol").lowercase()
        return OwnServer(
            id = newId(),
            name = o.optString("remarks").ifBlank { host },
            xrayConfig = o.toString(),
            protocol = PROTOCOLS[proto] ?: proto.uppercase(),
            host = host,
            port = server.optInt("port").takeIf { it > 0 },
            transport = stream.optString("network").ifBlank { null },
            security = security?.uppercase(),
            sni = sni,
        )
    }

    private fun fromLink(link: String): OwnServer? = runCatching {
        val scheme = link.substringBefore("://").lowercase()
        val protocol = PROTOCOLS[scheme] ?: return null
        if (scheme == "vmess") return vmess(link)
        val name = decode(link.substringAfter('#', ""))
        var body = link.substringAfter("://").substringBefore('#')
        // Parameters are read before the path is cut: keys are lower-cased, values URL-decoded,
        // pairs without '=' skipped, and a repeated key keeps its last value.
        val params = body.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=').lowercase() to decode(it.substringAfter('=')) }
        // For example, "user@host:443/?type=ws" leaves "user@host:443".
        body = body.substringBefore('?').substringBefore('/')
        // A shadowsocks body without '@' is base64-decoded, with %3D escapes removed first, and
        // the decoded text is then parsed as the body.
        if (scheme == "ss" && '@' !in body) body = decodeBase64(body.replace("%3D", "", true)) ?: return null
        val hostPort = body.substringAfterLast('@')
        // A bracketed IPv6 host is read between the brackets; otherwise the host is everything
        // before the last ':'. The port is the text after the last ':', or null if that is not a
        // number.
        val host = if (hostPort.startsWith("[")) hostPort.substringAfter('[').substringBefore(']')
        else hostPort.substringBeforeLast(':')
        if (host.isBlank()) return null
        // When the link gives none, HYSTERIA2 and WIREGUARD default the transport to udp, and
        // trojan and hy* schemes default security to TLS.
        val udp = protocol == "HYSTERIA2" || protocol == "WIREGUARD"
        OwnServer(
            id = newId(),
            name = name.ifBlank { host },
            link = link,
            protocol = protocol,
            host = host,
            port = hostPort.substringAfterLast(':', "").toIntOrNull(),
            transport = params["type"] ?: if (udp) "udp" else null,
            security = (params["security"] ?: if (scheme == "trojan" || scheme.startsWith("hy")) "tls" else null)?.uppercase(),
            sni = params["sni"] ?: params["peer"],
        )
    }.getOrNull()

    private fun vmess(link: String): OwnServer? {
        val j = JSONObject(decodeBase64(link.substringAfter("://").substringBefore('#')) ?: return null)
        val host = j.optString("add").ifBlank { return null }
        return OwnServer(
            id = newId(),
            name = j.optString("ps").ifBlank { host },
            link = link,
            protocol = "VMESS",
            host = host,
            port = j.optString("port").toIntOrNull(),
            transport = j.optString("net").ifBlank { null },
            security = j.optString("tls").ifBlank { null }?.uppercase(),
            sni = j.optString("sni").ifBlank { null },
        )
    }

    private fun decode(s: String): String = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun newId(): String = UUID.randomUUID().toString()
}
