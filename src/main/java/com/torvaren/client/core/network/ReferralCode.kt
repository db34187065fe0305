/*
 * Holds one referral code record decoded with kotlinx.serialization: its identity, duration,
 * active state, and counts for usages, conversions, revenue, reward and each channel.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the JSON. A missing field without a default, such as
 * revenue, makes decoding fail. Each SerialName equals its property name, so the JSON keys match
 * the property names.
 */
@Serializable
data class ReferralCode(
    val id: String,
    val code: String,
    val label: String? = null,
    @SerialName("durationDays") val durationDays: Int,
    @SerialName("isActive") val isActive: Boolean,
    @SerialName("usagesCount") val usagesCount: Int,
    @SerialName("attemptsCount") val attemptsCount: Int = 0,
    val conversions: Int,
    val revenue: Double,
    val reward: Double,
    @SerialName("createdAt") val createdAt: String,
    @SerialName("deactivatedAt") val deactivatedAt: String? = null,
    // Разбивка по каналу (сайт / бот); по умолчанию 0
    @SerialName("clicksSite") val clicksSite: Int = 0,
    @SerialName("clicksBot") val clicksBot: Int = 0,
    @SerialName("viaSite") val viaSite: Int = 0,
    @SerialName("viaBot") val viaBot: Int = 0,
    @SerialName("viaPromo") val viaPromo: Int = 0,
    // Число оплативших
    val paid: Int = 0,
)
