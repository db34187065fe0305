// Stand-in for the app's server: its in-memory state. Public members so tests can read and change it.
package stubs.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.time.temporal.ChronoUnit

class StandInState {
    val catalog: JsonObject = Json.parseToJsonElement(
        StandInState::class.java.getResourceAsStream("/backend/catalog.json")!!.reader().readText()
    ) as JsonObject

    var accessTtlSeconds = 900L
    var refreshTtlSeconds = 30L * 24 * 3600
    var otpTtlSeconds = 600L
    val app = AppRelease()
    /** Accounts by lower-case e-mail. */
    val accounts = mutableMapOf<String, Account>()
    /** Live one-time codes by lower-case e-mail. */
    val otps = mutableMapOf<String, Otp>()
    /** Last code 'mailed' to each e-mail (kept after use). */
    val mailbox = mutableMapOf<String, String>()
    val tokens = mutableMapOf<String, Token>()
    val pending = mutableListOf<PendingCode>()
    /** Device fingerprint → id of the account that used the trial on it. */
    val trialFingerprints = mutableMapOf<String, String>()
    val usedVouchers = mutableSetOf<String>()
    val payments = mutableMapOf<String, Payment>()
    val locations = arr("locations").map { it.o() }.map {
        Location(it.s("id")!!, it.s("country")!!, it.s("countryCode")!!, it.s("ip")!!, it.i("port"), it.s("tag")!!,
            it.s("serverName"), it.b("serverActive") ?: true, it.s("protocol")!!, it.s("transport"), it.s("security"), it.s("sni"))
    }.toMutableList()
    private var seq = 0

    fun nextId(prefix: String) = "$prefix${++seq}"
    fun arr(key: String): List<JsonElement> = catalog[key] as? JsonArray ?: emptyList()
    fun conf(key: String): JsonObject = catalog[key]!!.o()
    fun account(email: String) = accounts[email.trim().lowercase()]
    fun freeLimitBytes() = (catalog.i("freeGbPerMonth") ?: 0) * GB

    /** Puts a message into the account's inbox (as the server's push campaigns do). */
    fun notify(account: Account, title: String, body: String, ticketId: String? = null, emoji: String? = null) =
        Notification(nextId("n"), nextId("camp"), title, body, emoji, ticketId, Instant.now()).also { account.notifications.add(0, it) }

    /** Adds [days] to the subscription (from now if none or expired). */
    fun extend(a: Account, days: Int, status: String, planId: String = "plan-standard"): Sub {
        val now = Instant.now()
        val s = a.subscription?.takeIf { it.active() }
            ?: Sub(nextId("sub"), planId, status, now, now).also { a.subscription = it }
        if (status == "ACTIVE") s.status = status
        s.endDate = s.endDate.plus(days.toLong(), ChronoUnit.DAYS)
        return s
    }

    companion object { const val GB = 1024L * 1024 * 1024 }
}

class AppRelease(
    var versionCode: Int = 228,
    var versionName: String = "2.2.8",
    var mandatory: Boolean = false,
    var changelog: String = "Исправления и улучшения",
    var apk: ByteArray = ByteArray(0),
)

class Account(val id: String, val email: String, val publicId: String, val createdAt: Instant = Instant.now()) {
    var name: String? = null
    var passwordHash: String? = null
    var countryCode: String? = null
    var subscription: Sub? = null
    var freeUsedBytes = 0L
    var trialNotice: JsonObject? = null
    var trialNoticeAcked = false
    val devices = mutableListOf<Device>()
    val usage = mutableListOf<Usage>()
    val notifications = mutableListOf<Notification>()
    val tickets = mutableListOf<Ticket>()
    val usedPromos = mutableSetOf<String>()
    val referral = Referral()
}

class Sub(val id: String, var planId: String, var status: String, var startDate: Instant, var endDate: Instant) {
    var trafficLimitBytes = 0L
    var trafficUsedBytes = 0L
    var totalUsedBytes = 0L
    var whitelistTotalBytes = 0L
    var whitelistUsedBytes = 0L
    fun active() = endDate.isAfter(Instant.now())
}

class Device(val id: String, val uuid: String, var name: String?, var platform: String?, val shortId: String) {
    val createdAt: Instant = Instant.now()
    var lastSeenAt: Instant = createdAt
    var fingerprint: String? = null
}

class Token(val value: String, val refresh: Boolean, val account: Account, val device: Device, val expiresAt: Instant) {
    var revoked = false
}

class Otp(val code: String, val expiresAt: Instant) { var attempts = 0 }

class PendingCode(
    val id: String, val account: Account, val code: String, val requesterUuid: String,
    val requesterLabel: String?, val createdAt: Instant, val expiresAt: Instant,
) { val dismissedBy = mutableSetOf<String>() }

class Location(
    val id: String, val country: String, val countryCode: String, var ip: String, var port: Int?, val tag: String,
    val serverName: String?, var serverActive: Boolean, val protocol: String, val transport: String?,
    val security: String?, val sni: String?,
)

class Usage(val locationId: String, val bytes: Long, val sessionKey: String?, val start: Instant, val end: Instant)

class Notification(
    val id: String, val campaignId: String, val title: String, val body: String, val emoji: String?,
    val ticketId: String?, val createdAt: Instant,
) { var readAt: Instant? = null }

class Ticket(val id: String, val subject: String, val createdAt: Instant = Instant.now()) {
    var status = "OPEN"
    val messages = mutableListOf<Message>()
}

class Message(val id: String, val ticketId: String, val authorType: String, val body: String,
              val attachmentUrl: String?, val attachmentType: String?, val createdAt: Instant = Instant.now()) {
    var readAt: Instant? = null
}

class Referral {
    var balance = 0.0
    var bonusDays = 0
    val codes = mutableListOf<RefCode>()
    /** Newest first. */
    val payouts = mutableListOf<Payout>()
    val withdrawals = mutableListOf<Withdrawal>()
}

class RefCode(val id: String, val code: String, val label: String?, val durationDays: Int, val createdAt: Instant = Instant.now()) {
    var isActive = true
    var deactivatedAt: Instant? = null
    val invites = mutableListOf<Invite>()
}

class Invite(val id: String, val account: Account, val activatedAt: Instant = Instant.now())

class Payout(val id: String, val type: String, val amount: Double, val days: Int, val note: String?, val createdAt: Instant = Instant.now())

class Withdrawal(val id: String, val amount: Double, val method: String, val address: String, val contact: String,
                 val createdAt: Instant = Instant.now()) {
    var status = "PENDING"
    var processedAt: Instant? = null
}

/** Billing is not available here: a payment stays PENDING. */
class Payment(val id: String, val account: Account, val kind: String, val amount: Double, val currency: String,
              val provider: String, val tierMonths: Int?, val customGb: Int?, val paymentUrl: String,
              val createdAt: Instant = Instant.now()) {
    val status = "PENDING"
}

fun JsonElement.o(): JsonObject = this as JsonObject
fun JsonObject.s(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { k -> (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content }
fun JsonObject.i(vararg keys: String): Int? = s(*keys)?.toDoubleOrNull()?.toInt()
fun JsonObject.d(vararg keys: String): Double? = s(*keys)?.toDoubleOrNull()
fun JsonObject.b(key: String): Boolean? = s(key)?.toBooleanStrictOrNull()
