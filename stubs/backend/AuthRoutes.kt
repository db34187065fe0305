// Stand-in for the app's server: e-mail codes, sign-in, tokens, profile, devices, pending verifications, trial notice.
package stubs.backend

import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

internal val random = SecureRandom()

internal fun bad(message: String): Nothing = throw ApiError(400, "BAD_REQUEST", message)
internal fun notFound(code: String, message: String): Nothing = throw ApiError(404, code, message)
internal val ok get() = obj("ok" to true)

internal fun BackendStandIn.authRoutes() {
    on("POST", "api/client/auth/request-otp", auth = false) {
        val email = email()
        val code = "%06d".format(random.nextInt(1_000_000))
        val now = Instant.now()
        val expires = now.plusSeconds(state.otpTtlSeconds)
        state.otps[email] = Otp(code, expires)
        state.mailbox[email] = code
        println("[backend stand-in] one-time code for $email: $code")
        // Another device of the same account also gets the code to show (pending verification).
        val uuid = body.s("deviceUuid") ?: header("X-Device-UUID")
        val account = state.account(email)
        val others = account?.devices?.filter { it.uuid != uuid }.orEmpty()
        if (account != null && uuid != null && others.isNotEmpty()) {
            state.pending.removeAll { it.requesterUuid == uuid }
            state.pending += PendingCode(state.nextId("pv"), account, code, uuid, body.s("deviceName"), now, expires)
        }
        obj("deliveryChannel" to "email", "deviceLabel" to others.maxByOrNull { it.lastSeenAt }?.name, "sent" to true)
    }
    on("POST", "api/client/auth/verify-otp", auth = false) {
        val email = email()
        val otp = state.otps[email]
        if (otp == null || otp.expiresAt.isBefore(Instant.now())) throw ApiError(410, "CODE_EXPIRED", "Срок действия кода истёк. Запросите новый.")
        if (otp.attempts >= 5) throw ApiError(429, "TOO_MANY_ATTEMPTS", "Слишком много попыток. Запросите новый код.")
        if (body.s("code")?.trim() != otp.code) {
            otp.attempts++
            throw ApiError(401, "INVALID_CODE", "Неверный код")
        }
        state.otps.remove(email)
        state.pending.removeAll { it.account.email == email && it.code == otp.code }
        signIn(email)
    }
    on("POST", "api/client/auth/register", auth = false) {
        val email = email()
        val password = body.s("password").orEmpty()
        if (password.length < 6) bad("Пароль должен быть не короче 6 символов")
        if (state.account(email) != null) throw ApiError(409, "EMAIL_TAKEN", "Этот e-mail уже зарегистрирован")
        signIn(email) { passwordHash = hash(password); name = body.s("name") }
    }
    on("POST", "api/client/auth/login", auth = false) {
        val email = email()
        val account = state.account(email)
        if (account?.passwordHash == null || account.passwordHash != hash(body.s("password").orEmpty()))
            throw ApiError(401, "INVALID_CREDENTIALS", "Неверный e-mail или пароль")
        signIn(email)
    }
    // Google sign-in: only the token shape of the Credential Manager stand-in, "stub-google:<email>", is accepted.
    on("POST", "api/client/auth/google", auth = false) {
        val email = body.s("idToken")?.takeIf { it.startsWith("stub-google:") }?.substringAfter(':')?.trim()?.lowercase()
            ?.takeIf { '@' in it } ?: throw ApiError(401, "INVALID_GOOGLE_TOKEN", "Не удалось войти через Google")
        signIn(email)
    }
    on("POST", "api/client/auth/refresh", auth = false) {
        val t = state.tokens[body.s("refreshToken")]?.takeIf {
            it.refresh && !it.revoked && it.expiresAt.isAfter(Instant.now()) && it.device in it.account.devices
        } ?: throw ApiError(401, "SESSION_EXPIRED", "Сессия истекла, войдите снова")
        t.revoked = true
        JsonObject(issue(t.account, t.device))
    }
    on("POST", "api/client/auth/logout", auth = false) {
        state.tokens[body.s("refreshToken")]?.let { rt -> state.tokens.values.filter { it.device == rt.device }.forEach { it.revoked = true } }
        ok
    }
    on("GET", "api/client/me") { user(account) }
    on("GET", "api/client/devices") { devices(account, device) }
    on("DELETE", "api/client/devices/{}") {
        val d = account.devices.firstOrNull { it.id == params[0] } ?: notFound("DEVICE_NOT_FOUND", "Устройство не найдено")
        account.devices.remove(d)
        state.tokens.values.filter { it.device == d }.forEach { it.revoked = true }
        devices(account, device)
    }
    on("GET", "api/client/auth/pending-verifications") {
        val uuid = header("X-Device-UUID") ?: device.uuid
        state.pending.filter {
            it.account == account && it.requesterUuid != uuid && uuid !in it.dismissedBy && it.expiresAt.isAfter(Instant.now())
        }.map {
            obj("id" to it.id, "code" to it.code, "requesterDeviceLabel" to it.requesterLabel,
                "expiresAt" to it.expiresAt, "createdAt" to it.createdAt)
        }
    }
    on("POST", "api/client/auth/pending-verifications/{}/dismiss") {
        val p = state.pending.firstOrNull { it.id == params[0] && it.account == account } ?: notFound("NOT_FOUND", "Запрос не найден")
        p.dismissedBy += header("X-Device-UUID") ?: device.uuid
        ok
    }
    on("GET", "api/client/trial/notice") { account.trialNotice.takeUnless { account.trialNoticeAcked } }
    on("POST", "api/client/trial/notice/ack") {
        account.trialNoticeAcked = true
        ok
    }
}

private fun BackendStandIn.Call.email(): String =
    body.s("email")?.trim()?.lowercase()?.takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }
        ?: bad("Проверьте адрес e-mail")

private fun hash(password: String) =
    MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

/** Creates the account on first sign-in, registers the device by its uuid and issues tokens. */
private fun BackendStandIn.Call.signIn(email: String, setup: Account.() -> Unit = {}): JsonObject {
    val uuid = body.s("deviceUuid") ?: bad("Не указан идентификатор устройства")
    val account = state.accounts.getOrPut(email) {
        Account(state.nextId("u"), email, "ID" + (100_000 + random.nextInt(900_000))).also {
            state.notify(it, "Добро пожаловать!", "Аккаунт создан. Бесплатная локация доступна сразу после входа.", emoji = "👋")
        }
    }.apply(setup)
    val device = account.devices.firstOrNull { it.uuid == uuid }
        ?: Device(state.nextId("d"), uuid, null, null, "%06X".format(random.nextInt(0x1000000))).also { account.devices += it }
    device.name = body.s("deviceName") ?: device.name
    device.platform = body.s("devicePlatform", "platform") ?: device.platform
    device.lastSeenAt = Instant.now()
    body.s("deviceFingerprint")?.let { fp ->
        device.fingerprint = fp
        val other = state.trialFingerprints[fp]?.let { id -> state.accounts.values.firstOrNull { it.id == id } }
        if (other != null && other != account && !account.trialNoticeAcked) account.trialNotice = obj(
            "id" to "trial-${account.id}",
            "title" to "Пробный период уже использован",
            "body" to "На этом устройстве пробный период уже активирован другим аккаунтом. Оформите подписку, чтобы продолжить.",
            "accounts" to listOf(obj("email" to other.email, "publicId" to other.publicId)),
        )
    }
    if (account.countryCode == null) account.countryCode = header("X-Device-Country")
    return JsonObject(issue(account, device) + ("user" to user(account)))
}

private fun BackendStandIn.Call.issue(account: Account, device: Device): Map<String, kotlinx.serialization.json.JsonElement> {
    val now = Instant.now()
    val access = Token("at-${UUID.randomUUID()}", false, account, device, now.plusSeconds(state.accessTtlSeconds))
    val refresh = Token("rt-${UUID.randomUUID()}", true, account, device, now.plusSeconds(state.refreshTtlSeconds))
    listOf(access, refresh).forEach { state.tokens[it.value] = it }
    return mapOf("accessToken" to j(access.value), "refreshToken" to j(refresh.value))
}

internal fun BackendStandIn.Call.user(a: Account) = obj(
    "id" to a.id, "email" to a.email, "name" to a.name, "publicId" to a.publicId, "countryCode" to a.countryCode,
    "createdAt" to a.createdAt, "hasPassword" to (a.passwordHash != null), "subscription" to a.subscription?.let { sub(it) },
)

internal fun BackendStandIn.Call.sub(s: Sub): JsonObject {
    val plan = state.arr("plans").map { it.o() }.firstOrNull { it.s("id") == s.planId }
    return obj(
        "id" to s.id, "planId" to s.planId, "status" to if (s.active()) s.status else "EXPIRED",
        "plan" to plan?.let { obj("id" to it.s("id"), "name" to it.s("name"), "planType" to it.s("planType"), "currency" to it.s("currency")) },
        "startDate" to s.startDate, "endDate" to s.endDate, "trafficLimitBytes" to s.trafficLimitBytes,
        "trafficUsedBytes" to s.trafficUsedBytes, "totalUsedBytes" to s.totalUsedBytes,
        "whitelistTotalBytes" to s.whitelistTotalBytes, "whitelistUsedBytes" to s.whitelistUsedBytes,
    )
}

internal fun BackendStandIn.Call.deviceLimit() = state.conf("devices").i("baseLimit")!!

private fun BackendStandIn.Call.devices(a: Account, current: Device): JsonObject {
    val c = state.conf("devices")
    val max = c.i("maxTotal")!!
    return obj(
        "devices" to a.devices.map {
            obj("id" to it.id, "name" to it.name, "platform" to it.platform, "shortId" to it.shortId,
                "lastSeenAt" to it.lastSeenAt, "createdAt" to it.createdAt, "current" to (it == current))
        },
        "limit" to deviceLimit(), "overLimit" to (a.devices.size > deviceLimit()), "used" to a.devices.size,
        "baseLimit" to deviceLimit(), "maxTotal" to max, "packs" to emptyList<Any>(),
        "addon" to obj(
            "enabled" to true, "pricePerMonth" to c.d("pricePerMonth"), "currency" to "RUB", "periods" to c["periods"],
            "maxNew" to max - deviceLimit(), "subscriptionActive" to (a.subscription?.active() == true),
            "priceRub" to c.d("pricePerMonth"), "priceEur" to c.d("priceEur"),
            "subscriptionDevices" to deviceLimit(), "maxWithSubscription" to max,
        ),
    )
}
