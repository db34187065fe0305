/*
 * Models the referral account's events as one sealed serializable type. kotlinx.serialization
 * picks the subclass from the SerialName value in the class discriminator, so tier_up,
 * reward_received and withdrawal_status must match the incoming data exactly. Fields with
 * defaults, such as currency falling back to RUB, may be absent from the input.
 */
package com.torvaren.client.feature.subscription

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Типы событий реферального кабинета.
 */
@Serializable
sealed interface ReferralEvent {
    /**
     * Common to every subclass, so any event's id is readable without matching on its type.
     */
    val id: String
    val createdAt: String

    /** Прошёл новый tier. */
    @Serializable @SerialName("tier_up")
    data class TierUp(
        override val id: String,
        override val createdAt: String,
        val oldTier: String,
        val newTier: String,
    ) : ReferralEvent

    /** Получили вознаграждение вида [kind]: сумма в [amount], дни в [days]. */
    @Serializable @SerialName("reward_received")
    data class RewardReceived(
        override val id: String,
        override val createdAt: String,
        val kind: String,
        val amount: Double,
        val days: Int = 0,
        val currency: String = "RUB",
        val from: String? = null,
        val note: String? = null,
    ) : ReferralEvent

    /** Заявка на вывод сменила статус. */
    @Serializable @SerialName("withdrawal_status")
    data class WithdrawalStatusChanged(
        override val id: String,
        override val createdAt: String,
        val withdrawalId: String,
        val status: String,
        val reason: String? = null,
    ) : ReferralEvent
}
