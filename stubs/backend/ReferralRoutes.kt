// Stand-in for the app's server: referral program (codes, invites, feed, convert to days) and withdrawals.
package stubs.backend

import kotlinx.serialization.json.JsonObject
import java.time.Instant

internal fun BackendStandIn.referralRoutes() {
    on("GET", "api/client/referrals/overview") {
        val r = account.referral
        val c = state.conf("referral")
        obj(
            "stats" to stats(account), "codes" to r.codes.map { code(it) }, "recentPayouts" to r.payouts.take(5).map { payout(it) },
            "leaderboard" to state.accounts.values.filter { a -> a.referral.codes.any { it.invites.isNotEmpty() } }
                .sortedByDescending { a -> a.referral.codes.sumOf { it.invites.size } }.take(10)
                .mapIndexed { i, a -> obj("rank" to i + 1, "alias" to alias(a.email), "total" to reward(a), "invites" to a.referral.codes.sumOf { it.invites.size }) },
            "program" to obj("siteBaseUrl" to "${baseUrl}r/", "botUsername" to c.s("botUsername"), "botStartPrefix" to c.s("botStartPrefix"),
                "defaultTrialDays" to c.i("defaultTrialDays")),
        )
    }
    on("POST", "api/client/referrals") {
        val r = account.referral
        val custom = body.s("customCode")?.trim()?.uppercase()
        if (custom != null && !Regex("[A-Z0-9_-]{4,20}").matches(custom)) bad("Код: от 4 до 20 символов, латиница, цифры, - и _")
        val code = custom ?: (1..7).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        if (state.accounts.values.any { a -> a.referral.codes.any { it.code == code } } || state.arr("promos").any { it.o().s("code") == code })
            throw ApiError(409, "CODE_TAKEN", "Такой код уже занят")
        if (r.codes.count { it.isActive } >= 10) bad("Можно держать не больше 10 активных кодов")
        val days = body.i("durationDays") ?: state.conf("referral").i("defaultTrialDays")!!
        if (days !in 1..30) bad("Срок пробного периода — от 1 до 30 дней")
        code(RefCode(state.nextId("rc"), code, body.s("label"), days).also { r.codes.add(0, it) })
    }
    on("POST", "api/client/referrals/{}/deactivate") {
        code(findCode().apply { isActive = false; deactivatedAt = Instant.now() })
    }
    on("GET", "api/client/referrals/codes/{}") {
        val c = findCode()
        obj("code" to code(c), "invites" to c.invites.map {
            obj("id" to it.id, "alias" to alias(it.account.email), "isActive" to (it.account.subscription?.active() == true),
                "activatedAt" to it.activatedAt, "hasPurchased" to false, "spent" to 0.0, "earned" to 0.0, "recurringEarned" to 0.0)
        })
    }
    on("POST", "api/client/referrals/convert-to-days") {
        val r = account.referral
        val price = state.conf("referral").d("dayPriceRub")!!
        val rubles = body.d("rubles") ?: bad("Укажите сумму")
        if (rubles <= 0 || rubles > r.balance + 1e-9) bad("Недостаточно средств на балансе")
        val days = (rubles / price).toInt()
        if (days < 1) bad("Один день стоит $price ₽")
        val spent = round2(days * price)
        r.balance = round2(r.balance - spent)
        r.payouts.add(0, Payout(state.nextId("po"), "DAYS_CONVERT", spent, days, "Обмен баланса на дни подписки"))
        state.extend(account, days, "ACTIVE")
        obj("days" to days, "spentRubles" to spent)
    }
    on("GET", "api/client/referrals/feed") {
        val all = account.referral.payouts
        val from = query["cursor"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = (query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        obj("items" to all.drop(from).take(limit).map { payout(it) }, "nextCursor" to (from + limit).takeIf { it < all.size }?.toString())
    }
    on("GET", "api/client/withdrawals") { account.referral.withdrawals.map { withdrawal(it) } }
    on("POST", "api/client/withdrawals") {
        val r = account.referral
        val amount = body.d("amount") ?: bad("Укажите сумму")
        val min = state.conf("referral").d("minWithdrawal")!!
        if (amount > r.balance) bad("Недостаточно средств: на балансе ${r.balance} ₽")
        if (amount < min) bad("Минимальная сумма вывода — $min ₽")
        if (listOf("method", "address", "contact").any { body.s(it).isNullOrBlank() }) bad("Заполните все поля заявки")
        r.balance = round2(r.balance - amount)
        withdrawal(Withdrawal(state.nextId("w"), amount, body.s("method")!!, body.s("address")!!, body.s("contact")!!).also { r.withdrawals.add(0, it) })
    }
    on("POST", "api/client/withdrawals/{}/cancel") {
        val r = account.referral
        val w = r.withdrawals.firstOrNull { it.id == params[0] } ?: notFound("NOT_FOUND", "Заявка не найдена")
        if (w.status != "PENDING") throw ApiError(409, "WITHDRAWAL_NOT_PENDING", "Эту заявку уже нельзя отменить")
        w.status = "CANCELLED"
        w.processedAt = Instant.now()
        r.balance = round2(r.balance + w.amount)
        ok
    }
}

/** Records an invite made through [code] of [owner] and gives the owner the bonus days. */
internal fun StandInState.invited(owner: Account, code: RefCode, who: Account) {
    code.invites += Invite(nextId("inv"), who)
    val days = conf("referral").i("bonusDaysPerInvite")!!
    owner.referral.bonusDays += days
    owner.referral.payouts.add(0, Payout(nextId("po"), "DAYS_BONUS", 0.0, days, "Приглашение ${alias(who.email)}"))
    extend(owner, days, "ACTIVE")
    notify(owner, "Новый приглашённый", "По вашему коду ${code.code} активирован пробный период. Вам +$days дн.", emoji = "🎁")
}

private fun alias(email: String) = email.take(1) + "***@" + email.substringAfter('@')

private fun reward(a: Account) = a.referral.payouts.filter { it.type == "SINGLE_BONUS" || it.type == "RECURRING" }.sumOf { it.amount }

private fun BackendStandIn.Call.findCode() =
    account.referral.codes.firstOrNull { it.id == params[0] } ?: notFound("CODE_NOT_FOUND", "Код не найден")

private fun BackendStandIn.Call.stats(a: Account): JsonObject {
    val r = a.referral
    val invites = r.codes.flatMap { it.invites }
    val active = invites.count { it.account.subscription?.active() == true }
    val tiers = listOf("BRONZE" to 0, "SILVER" to 5, "GOLD" to 15)
    val at = tiers.indexOfLast { active >= it.second }
    val next = tiers.getOrNull(at + 1)
    return obj(
        "balance" to r.balance, "bonusDays" to r.bonusDays, "tier" to tiers[at].first,
        "tierProgress" to (next?.let { (active - tiers[at].second).toDouble() / (it.second - tiers[at].second) } ?: 1.0),
        "tierNext" to next?.first, "invitesToNextTier" to (next?.second?.minus(active) ?: 0),
        "bonusDaysPerInvite" to state.conf("referral").i("bonusDaysPerInvite"), "activeInvites" to active,
        "totalInvited" to invites.size, "totalRevenue" to 0.0, "totalReward" to reward(a),
        "totalWithdrawn" to r.withdrawals.filter { it.status == "PAID" }.sumOf { it.amount }, "codesCount" to r.codes.size,
    )
}

private fun code(c: RefCode) = obj(
    "id" to c.id, "code" to c.code, "label" to c.label, "durationDays" to c.durationDays, "isActive" to c.isActive,
    "usagesCount" to c.invites.size, "attemptsCount" to c.invites.size, "conversions" to 0, "revenue" to 0.0, "reward" to 0.0,
    "createdAt" to c.createdAt, "deactivatedAt" to c.deactivatedAt, "viaPromo" to c.invites.size,
)

private fun payout(p: Payout) = obj(
    "id" to p.id, "type" to p.type, "amount" to p.amount, "days" to p.days, "currency" to "RUB", "note" to p.note, "createdAt" to p.createdAt,
)

private fun withdrawal(w: Withdrawal) = obj(
    "id" to w.id, "amount" to w.amount, "currency" to "RUB", "method" to w.method, "address" to w.address, "contact" to w.contact,
    "status" to w.status, "createdAt" to w.createdAt, "processedAt" to w.processedAt,
)
