package com.torvaren.client.vpn

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Разбор xray JSON конфигурации сервера подписки.
 *
 * Из конфигурации берутся `outbounds`, правила и настройки роутинга, секция DNS и
 * наблюдатели (`observatory`, `burstObservatory`). Выход к серверу всегда получает тег
 * [TAG_PROXY].
 *
 * @property outbounds outbound'ы сервера плюс [TAG_DIRECT] и [TAG_BLOCK], если их не было
 * @property rules правила роутинга подписки
 * @property dns секция DNS подписки
 */
class XrayJsonServer private constructor(
    val outbounds: JSONArray,
    val proxy: JSONObject,
    /** Выход с тегом `proxy` стоит первым в списке outbound'ов. */
    val proxyFirst: Boolean,
    var rules: List<JSONObject>,
    val routing: JSONObject,
    var dns: JSONObject?,
    val extra: JSONObject,
) {
    /** Транспорт выхода к серверу (`streamSettings.network`) в нижнем регистре. */
    val network: String
        get() = proxy.optJSONObject("streamSettings")?.optString("network")
            ?.lowercase().orEmpty()

    /**
     * Убирает из правил и DNS матчеры, которых нет в базах ядра; правило, у которого в
     * каком-либо поле не осталось ни одного рабочего матчера, выбрасывается целиком.
     */
    fun keepUsable(geo: GeoCodes) {
        val dropped = mutableListOf<String>()
        // A rule survives only if every checked field still has at least one usable matcher; a
        // field that was absent counts as usable.
        rules = rules.filterTo(mutableListOf()) { rule ->
            var keep = true
            for (field in listOf("domain", "domains")) {
                val (ok, lost) = keepMatchers(rule, field) { geo.validDomain(it) }
                dropped += lost
                keep = keep && ok
            }
            for (field in listOf("ip", "source", "sourceIP", "localIP")) {
                val (ok, lost) = keepMatchers(rule, field) { geo.validIp(it) }
                dropped += lost
                keep = keep && ok
            }
            keep
        }
        // An emptied DNS section comes back as null and replaces the current one.
        dns?.let { current ->
            val (kept, lost) = usableDns(current, geo)
            dns = kept
            dropped += lost
        }
        if (dropped.isNotEmpty()) {
            // Each dropped matcher is logged once, even when it occurred in several rules.
            Log.w(TAG, "правила подписки без баз ядра пропущены: ${dropped.distinct().joinToString()}")
        }
    }

    /** Отказывается от правил и DNS подписки вместе с настройками сопоставления доменов. */
    fun dropRoutingAndDns() {
        rules = emptyList()
        dns = null
        // Both keys are removed together with the rules, so no domain strategy outlives the rules
        // it applied to.
        for (key in listOf("domainStrategy", "domainMatcher")) routing.remove(key)
    }

    companion object {
        private const val TAG = "XrayJsonServer"
        const val TAG_PROXY = "proxy"
        const val TAG_DIRECT = "direct"
        const val TAG_BLOCK = "block"

        fun parse(raw: String): XrayJsonServer {
            val doc = runCatching { JSONObject(raw) }.getOrElse {
                error("конфигурация сервера подписки не разобрана: ${it.message}")
            }
            val sourceOutbounds = doc.optJSONArray("outbounds") ?: JSONArray()
            val outbounds = (0 until sourceOutbounds.length()).mapNotNull(sourceOutbounds::optJSONObject)
            val tags = outbounds.map { it.optString("tag") }.toMutableSet()
            // An outbound already tagged proxy is used as is. Otherwise the first outbound with a
            // server protocol is retagged, and its old tag is remembered so that rules can follow
            // it.
            var proxy = outbounds.firstOrNull { it.optString("tag") == TAG_PROXY }
            var oldProxyTag = ""
            if (proxy == null) {
                proxy = outbounds.firstOrNull { isServerProtocol(it.optString("protocol")) }
                proxy?.let {
                    oldProxyTag = it.optString("tag")
                    it.put("tag", TAG_PROXY)
                }
            }
            // Parsing fails when no outbound can serve as the server exit, for example when the
            // config has only freedom and blackhole outbounds.
            checkNotNull(proxy) { "в конфигурации сервера подписки нет выхода к серверу" }

            val withAuxiliary = JSONArray()
            for (outbound in outbounds) withAuxiliary.put(outbound)
            // Direct and block outbounds are appended only when their tags are still free, so an
            // existing outbound with the same tag is never shadowed.
            if (TAG_DIRECT !in tags) {
                withAuxiliary.put(JSONObject().put("tag", TAG_DIRECT).put("protocol", "freedom"))
            }
            if (TAG_BLOCK !in tags) {
                withAuxiliary.put(JSONObject().put("tag", TAG_BLOCK).put("protocol", "blackhole"))
            }

            val sourceRouting = doc.optJSONObject("routing") ?: JSONObject()
            val routing = JSONObject()
            // Only these routing keys are copied; anything else in the routing section is dropped.
            for (key in listOf("domainStrategy", "domainMatcher", "balancers")) {
                if (sourceRouting.has(key)) routing.put(key, sourceRouting.get(key))
            }
            val sourceRules = sourceRouting.optJSONArray("rules") ?: JSONArray()
            val rules = (0 until sourceRules.length()).mapNotNull(sourceRules::optJSONObject)
            for (rule in rules) {
                // Rules that pointed at the retagged outbound by its old tag are redirected to
                // proxy. An empty old tag matches nothing, so no rule is redirected.
                if (oldProxyTag.isNotEmpty() && rule.optString("outboundTag") == oldProxyTag) {
                    rule.put("outboundTag", TAG_PROXY)
                }
            }

            val extra = JSONObject()
            for (key in listOf("observatory", "burstObservatory")) {
                if (doc.has(key)) extra.put(key, doc.get(key))
            }

            return XrayJsonServer(
                withAuxiliary,
                proxy,
                proxyFirst = outbounds.firstOrNull()?.optString("tag") == TAG_PROXY,
                rules,
                routing,
                doc.optJSONObject("dns"),
                extra,
            )
        }

        /** Исключает служебные outbound'ы: freedom/blackhole/dns/loopback не могут быть выходом к серверу. */
        private fun isServerProtocol(protocol: String): Boolean =
            protocol.isNotBlank() &&
                protocol.lowercase() !in setOf("freedom", "blackhole", "dns", "loopback")

        /**
         * Оставляет в поле [field] только значения, прошедшие [valid]. Возвращает `false`,
         * если ни одного значения не осталось, и список отброшенных значений.
         */
        private fun keepMatchers(container: JSONObject, field: String, valid: (String) -> Boolean):
            Pair<Boolean, List<String>> {
            val raw = container.opt(field) ?: return true to emptyList()
            // A string value is treated as a comma list, so "a, b," gives [a, b]. Other types are
            // left untouched and count as usable.
            val values = when (raw) {
                is String -> raw.split(',').map(String::trim).filter(String::isNotEmpty)
                is JSONArray -> (0 until raw.length()).mapNotNull { raw.opt(it) as? String }
                else -> return true to emptyList()
            }
            val kept = values.filter(valid)
            val lost = values.filterNot(valid)
            // The field is rewritten only when something was dropped, which keeps a fully valid
            // string value in its original form.
            if (lost.isEmpty()) return true to emptyList()
            if (kept.isEmpty()) return false to lost
            // A partly valid field is stored back as an array even if it was a comma string.
            container.put(field, JSONArray(kept))
            return true to lost
        }

        /**
         * Выбрасывает из `dns.servers` fakedns и серверы без рабочих доменов, а из
         * `dns.hosts` — домены, которых нет в базах ядра. Если серверов не осталось,
         * секция DNS отбрасывается целиком.
         */
        private fun usableDns(dns: JSONObject, geo: GeoCodes): Pair<JSONObject?, List<String>> {
            val dropped = mutableListOf<String>()
            dns.optJSONArray("servers")?.let { servers ->
                val kept = JSONArray()
                for (i in 0 until servers.length()) {
                    when (val server = servers.opt(i)) {
                        is String -> {
                            // String servers are checked only for fakedns, because they carry no
                            // domain or IP matchers.
                            if (server.trim().equals("fakedns", ignoreCase = true)) {
                                dropped += "fakedns"
                            } else {
                                kept.put(server)
                            }
                        }

                        is JSONObject -> {
                            if (server.optString("address").trim().equals("fakedns", ignoreCase = true)) {
                                dropped += "fakedns"
                                continue
                            }
                            val (ok, lost) = keepMatchers(server, "domains") { geo.validDomain(it) }
                            dropped += lost
                            // A server whose domains were all unusable is dropped, so it cannot
                            // answer for every domain instead.
                            if (!ok) continue
                            // Фильтр ответов без единого известного ядру IP убирается целиком,
                            // сам сервер остаётся.
                            for (field in listOf("expectIPs", "expectedIPs", "unexpectedIPs")) {
                                val (anyIpKept, lostIps) = keepMatchers(server, field) { geo.validIp(it) }
                                dropped += lostIps
                                if (!anyIpKept) server.remove(field)
                            }
                            kept.put(server)
                        }
                    }
                }
                // When no server survives, the whole DNS section is dropped, even if hosts could
                // have been kept.
                if (kept.length() == 0) return null to dropped
                dns.put("servers", kept)
            }
            dns.optJSONObject("hosts")?.let { hosts ->
                for (key in hosts.keys().asSequence().toList()) {
                    if (!geo.validDomain(key)) {
                        hosts.remove(key)
                        dropped += key
                    }
                }
            }
            return dns to dropped
        }
    }
}
