// Stand-in for the app's server: catalogue, payments (always pending), promo codes, vouchers, locations, sessions.
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Base64
import java.util.Locale
import java.util.UUID

internal fun round2(x: Double) = Math.round(x * 100) / 100.0

internal fun BackendStandIn.shopRoutes() {
    on("GET", "api/client/plans", auth = false) {
        val country = query["country"]?.uppercase()
        state.arr("plans").filter { p ->
            country == null || p.o()["countries"]?.jsonList().orEmpty().let { cs -> cs.isEmpty() || cs.any { it.o().s("countryCode") == country } }
        }
    }
    on("GET", "api/client/subscription/gigabytes", auth = false) { state.arr("gigabytes") }
    on("GET", "api/client/subscription/payment/providers", auth = false) {
        state.arr("providers").map { it.o() }
            .filter { fits(it["countries"], query["country"]?.uppercase()) && fits(it["currencies"], query["currency"]?.uppercase()) }
            .map { obj("provider" to it.s("provider"), "mode" to it.s("mode")) }
    }
    on("POST", "api/client/subscription/promo/check", auth = false) {
        discount(body.s("code")).let { obj("code" to it.s("code"), "discountPercent" to it.i("discountPercent"), "tierDiscounts" to it["tierDiscounts"]) }
    }
    on("POST", "api/client/subscription/payment/create") {
        pay(body.s("kind", "type")?.uppercase() ?: bad("Не указан тип платежа"), body.s("planId"), body.i("tierMonths", "months"),
            body.s("whitelistPackageId", "trafficPackageId"), body.i("customGb"), body.i("devices", "extraDevices", "deviceCount"),
            body.s("provider", "providerCode"), body.s("promoCode", "discountCode"))
    }
    on("POST", "api/client/subscription/purchase") {
        val gb = body.i("packageGb")
        pay(if (gb != null) "GIGABYTES" else "SUBSCRIPTION", body.s("planId"), body.i("tierMonths"), null, gb, null, body.s("paymentProvider"), null)
    }
    on("GET", "api/client/subscription/payment/{}/status") {
        val p = state.payments[params[0]]?.takeIf { it.account == account } ?: notFound("PAYMENT_NOT_FOUND", "Платёж не найден")
        obj("id" to p.id, "status" to p.status, "amount" to p.amount, "currency" to p.currency, "kind" to p.kind,
            "tierMonths" to p.tierMonths, "customGb" to p.customGb, "paymentUrl" to p.paymentUrl, "createdAt" to p.createdAt)
    }
    on("GET", "pay/{}", auth = false) {
        val p = state.payments[params[0]]
        val text = if (p == null) "Платёж не найден" else
            "Платёж ${p.id}: ${p.amount} ${p.currency} (${p.provider}).<br>Оплата на этом стенде недоступна — платёж остаётся в ожидании."
        Raw(if (p == null) 404 else 200, "text/html; charset=utf-8",
            "<!doctype html><html><head><meta charset=\"utf-8\"><title>Оплата</title></head><body><p>$text</p></body></html>".encodeToByteArray())
    }
    on("GET", "api/client/subscription") { account.subscription?.let { sub(it) } }
    on("POST", "api/client/subscription/apply-promo") {
        val (days, s) = promo(body.s("code"), null)
        obj("activatedUntil" to s.endDate, "durationDays" to days)
    }
    on("POST", "api/client/promo/activate") {
        val (days, s) = promo(body.s("code"), body.s("deviceFingerprint", "fingerprint"))
        obj("durationDays" to days, "subscription" to sub(s))
    }
    on("POST", "api/client/vouchers/redeem") {
        val code = body.s("code")?.trim()?.uppercase().orEmpty()
        val v = state.arr("vouchers").map { it.o() }.firstOrNull { it.s("code") == code } ?: notFound("VOUCHER_NOT_FOUND", "Ваучер не найден")
        if (!state.usedVouchers.add(code)) throw ApiError(409, "VOUCHER_ALREADY_USED", "Ваучер уже использован")
        obj("fromBot" to false, "status" to "ACTIVATED", "endDate" to state.extend(account, v.i("days")!!, "ACTIVE").endDate)
    }
    on("GET", "api/client/free-plan", auth = false) { obj("gbPerMonth" to state.catalog.i("freeGbPerMonth")) }
    on("GET", "api/client/tabs", auth = false) {
        fun has(tag: String) = state.locations.any { it.tag == tag }
        obj("normal" to has("NORMAL"), "whitelist" to has("WHITELIST"), "free" to has("FREE"))
    }
    on("GET", "api/client/locations", auth = false) { state.locations.map { location(it, token?.account) } }
    on("GET", "api/client/locations/{}/config") { config(state.locations.firstOrNull { it.id == params[0] } ?: notFound("LOCATION_NOT_FOUND", "Локация не найдена")) }
    on("POST", "api/client/sessions/report") { report() }
    on("GET", "api/client/stats/weekly") { weekly(account) }
}

private fun JsonElement.jsonList(): List<JsonElement> = this as JsonArray

/** An empty or absent list admits every value; a null value matches any list. */
private fun fits(list: JsonElement?, value: String?) =
    value == null || list == null || list.jsonList().isEmpty() || list.jsonList().any { (it as JsonPrimitive).content == value }

private fun BackendStandIn.Call.discount(code: String?) =
    state.arr("discounts").map { it.o() }.firstOrNull { it.s("code").equals(code?.trim(), true) }
        ?: notFound("DISCOUNT_NOT_FOUND", "Промокод на скидку не найден")

private fun BackendStandIn.Call.pay(
    kind: String, planId: String?, months: Int?, packId: String?, gb: Int?, devices: Int?, provider: String?, promo: String?,
): JsonObject {
    val plans = state.arr("plans").map { it.o() }
    var currency = "RUB"
    val amount = when (kind) {
        "SUBSCRIPTION" -> {
            val plan = plans.firstOrNull { it.s("id") == (planId ?: "plan-standard") } ?: notFound("PLAN_NOT_FOUND", "Тариф не найден")
            currency = plan.s("currency") ?: currency
            val tiers = plan["tiers"]?.jsonList().orEmpty().map { it.o() }
            val tier = tiers.firstOrNull { it.i("months") == (months ?: tiers.firstOrNull()?.i("months")) } ?: notFound("TIER_NOT_FOUND", "Срок подписки не найден")
            val pct = promo?.let { discount(it) }?.let { (it["tierDiscounts"] as? JsonObject)?.i("${tier.i("months")}") ?: it.i("discountPercent") } ?: 0
            tier.d("price")!! * (100 - pct) / 100
        }
        "GIGABYTES" -> {
            val packs = state.arr("gigabytes").map { it.o() }
            packs.firstOrNull { it.s("id") == packId || (packId == null && it.i("sizeGb") == gb) }?.d("priceRub")
                ?: plans.flatMap { it["packages"]?.jsonList().orEmpty() }.map { it.o() }.firstOrNull { it.s("id") == packId }?.d("price")
                ?: gb?.takeIf { it > 0 }?.let { g -> g * (plans.firstNotNullOfOrNull { it.d("pricePerGb") } ?: 0.0) }
                ?: bad("Выберите пакет гигабайт")
        }
        "DEVICES" -> {
            val c = state.conf("devices")
            val n = devices ?: bad("Укажите число устройств")
            if (n < 1 || n > c.i("maxTotal")!! - c.i("baseLimit")!!) bad("Недопустимое число устройств")
            n * c.d("pricePerMonth")!! * (months ?: 1)
        }
        else -> bad("Неизвестный тип платежа")
    }
    val prov = provider ?: state.arr("providers").first().o().s("provider")!!
    if (state.arr("providers").none { it.o().s("provider") == prov }) bad("Способ оплаты недоступен")
    val id = state.nextId("pay")
    val p = Payment(id, account, kind, round2(amount), currency, prov, months, gb, "${baseUrl}pay/$id").also { state.payments[id] = it }
    return obj("paymentId" to p.id, "amount" to p.amount, "currency" to p.currency, "provider" to p.provider, "paymentUrl" to p.paymentUrl)
}

/** Catalogue promo codes and active referral codes of other accounts; a trial is once per device fingerprint and account. */
private fun BackendStandIn.Call.promo(raw: String?, fingerprint: String?): Pair<Int, Sub> {
    val code = raw?.trim()?.uppercase().orEmpty()
    val p = state.arr("promos").map { it.o() }.firstOrNull { it.s("code") == code }
    val ref = state.accounts.values.firstNotNullOfOrNull { a -> a.referral.codes.firstOrNull { it.code == code && it.isActive }?.let { a to it } }
    if (p == null && ref == null) notFound("PROMO_NOT_FOUND", "Кажется, такого промокода нет")
    if (p?.b("expired") == true) throw ApiError(410, "PROMO_EXPIRED", "Срок действия промокода истёк")
    if (code in account.usedPromos) throw ApiError(409, "PROMO_ALREADY_USED", "Этот промокод уже активирован")
    if (p == null && ref!!.first == account) bad("Нельзя активировать собственный код")
    val trial = p == null || p.b("trial") == true
    if (trial) {
        val fp = fingerprint ?: device.fingerprint
        if (account.id in state.trialFingerprints.values || (fp != null && fp in state.trialFingerprints))
            throw ApiError(409, "TRIAL_ALREADY_USED", "Пробный период уже был активирован на этом устройстве")
        state.trialFingerprints[fp ?: "account:${account.id}"] = account.id
    }
    account.usedPromos += code
    val days = p?.i("days") ?: ref!!.second.durationDays
    if (p == null) state.invited(ref!!.first, ref.second, account)
    return days to state.extend(account, days, if (trial) "TRIAL" else "ACTIVE")
}

private fun BackendStandIn.Call.quotaLeft(l: Location, a: Account?): Long? = when {
    a == null -> null
    l.tag == "FREE" -> (state.freeLimitBytes() - a.freeUsedBytes).coerceAtLeast(0)
    else -> a.subscription?.takeIf { it.trafficLimitBytes > 0 }?.let { (it.trafficLimitBytes - it.trafficUsedBytes).coerceAtLeast(0) }
}

private fun BackendStandIn.Call.location(l: Location, a: Account?): JsonObject {
    val left = quotaLeft(l, a)
    return obj(
        "id" to l.id, "country" to l.country, "countryCode" to l.countryCode, "ip" to l.ip, "tag" to l.tag,
        "serverName" to l.serverName, "serverActive" to l.serverActive, "protocol" to l.protocol, "port" to (l.port ?: serverPort),
        "sni" to l.sni, "transport" to l.transport, "security" to l.security,
        "userTrafficLimitGb" to if (l.tag == "FREE") state.catalog.d("freeGbPerMonth") else null,
        "needsGbPurchase" to false, "quotaReason" to if (left == 0L) "QUOTA_EXHAUSTED" else null, "quotaRemainingBytes" to left,
    )
}

private fun key(seed: String) = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())

/** Per-user config: a share link built from the location fields, or WireGuard text. */
private fun BackendStandIn.Call.config(l: Location): JsonObject {
    if (account.devices.indexOf(device) >= deviceLimit())
        throw ApiError(403, "DEVICE_LIMIT_EXCEEDED", "Превышен лимит устройств: отвяжите лишнее устройство в профиле")
    if (l.tag != "FREE" && account.subscription?.active() != true) throw ApiError(403, "SUBSCRIPTION_REQUIRED", "Нужна активная подписка")
    val left = quotaLeft(l, account)
    if (left == 0L) throw ApiError(403, "QUOTA_EXCEEDED", "Трафик на этой локации закончился")
    val secret = UUID.nameUUIDFromBytes("${account.id}/${l.id}".toByteArray()).toString()
    val host = "${l.ip}:${l.port ?: serverPort}"
    val name = URLEncoder.encode(l.country, "UTF-8")
    val share = when (l.protocol) {
        "VLESS" -> "vless://$secret@$host?encryption=none&flow=xtls-rprx-vision&security=reality&sni=${l.sni}&fp=chrome" +
            "&pbk=${Base64.getUrlEncoder().withoutPadding().encodeToString(key(l.id))}&sid=${secret.take(8)}&type=tcp#$name"
        "TROJAN" -> "trojan://$secret@$host?security=tls&sni=${l.sni}&type=ws&path=%2Fws#$name"
        "HYSTERIA2" -> "hysteria2://$secret@$host/?sni=${l.sni}#$name"
        else -> null
    }
    val wg = if (l.protocol != "WIREGUARD") null else """
        [Interface]
        PrivateKey = ${Base64.getEncoder().encodeToString(key("${account.id}/${device.id}"))}
        Address = 10.8.0.${2 + account.devices.indexOf(device)}/32
        DNS = 10.8.0.1

        [Peer]
        PublicKey = ${Base64.getEncoder().encodeToString(key(l.id))}
        AllowedIPs = 0.0.0.0/0, ::/0
        Endpoint = $host
        PersistentKeepalive = 25
    """.trimIndent()
    // Null keys are left out: the client scans this text for keys rather than decoding it.
    val pairs = listOf("locationId" to l.id, "protocol" to l.protocol, "shareUri" to share, "wgClientConfig" to wg,
        "quotaRemainingBytes" to left, "adBlockDns" to "10.8.0.53")
    return obj(*pairs.filter { it.second != null }.toTypedArray())
}

/** Counts the reported bytes against the free quota (FREE tag) or the subscription's traffic limit. */
private fun BackendStandIn.Call.report(): JsonObject {
    val l = state.locations.firstOrNull { it.id == body.s("locationId") } ?: notFound("LOCATION_NOT_FOUND", "Локация не найдена")
    val bytes = body.s("bytesUsed", "bytes")?.toLongOrNull()?.takeIf { it >= 0 } ?: bad("Некорректный объём трафика")
    fun time(vararg k: String) = body.s(*k)?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.now()
    val key = body.s("sessionKey")
    account.usage += Usage(l.id, bytes, key, time("connectedAt", "windowStart"), time("disconnectedAt", "windowEnd"))
    val s = account.subscription
    s?.let { it.totalUsedBytes += bytes }
    val free = l.tag == "FREE"
    if (free) account.freeUsedBytes += bytes else s?.let { it.trafficUsedBytes += bytes }
    val used = if (free) account.freeUsedBytes else s?.trafficUsedBytes ?: 0
    val limit = if (free) state.freeLimitBytes() else s?.trafficLimitBytes ?: 0
    val exceeded = limit > 0 && used >= limit
    return obj(
        "sessionId" to "sess-" + (key?.let { UUID.nameUUIDFromBytes(it.toByteArray()).toString().take(8) } ?: state.nextId("")),
        "bytesReported" to bytes.toString(),
        "subscription" to obj("trafficUsedBytes" to used.toString(), "trafficLimitBytes" to limit.toString()),
        "quotaExceeded" to exceeded,
        "quotaReason" to if (exceeded) (if (free) "FREE_QUOTA" else "TRAFFIC_LIMIT") else null,
        "quotaMessage" to if (!exceeded) null else if (free) "Бесплатный трафик на этот месяц закончился" else "Лимит трафика по подписке исчерпан",
    )
}

private fun weekly(a: Account): JsonObject {
    val today = LocalDate.now(ZoneOffset.UTC)
    val days = (6 downTo 0).map { today.minusDays(it.toLong()) }
    fun day(u: Usage) = u.end.atZone(ZoneOffset.UTC).toLocalDate()
    val week = a.usage.filter { day(it) > today.minusDays(7) }
    val perDay = days.map { d -> week.filter { day(it) == d }.sumOf { it.bytes } }
    val prev = a.usage.filter { day(it) <= today.minusDays(7) && day(it) > today.minusDays(14) }.sumOf { it.bytes }
    val total = perDay.sum()
    val sessions = week.groupBy { it.sessionKey ?: it.start.toString() }.values
    return obj(
        "days" to days.map { it.toString() },
        "dayLabels" to days.map { it.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.forLanguageTag("ru")) },
        "bytesPerDay" to perDay, "totalBytes" to total, "totalBytesPrevWeek" to prev,
        "weekOverWeekPct" to if (prev > 0) ((total - prev) * 100 / prev).toInt() else null,
        "sessions" to sessions.size,
        "longestSessionMinutes" to (sessions.maxOfOrNull { g -> Duration.between(g.minOf { it.start }, g.maxOf { it.end }).toMinutes() } ?: 0),
        "downloadBytes" to total, "uploadBytes" to 0, "threatsBlocked" to 0,
    )
}
