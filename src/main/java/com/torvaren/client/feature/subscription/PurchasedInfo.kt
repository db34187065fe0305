package com.torvaren.client.feature.subscription

/**
 * Описание купленного. Sealed, чтобы UI мог сделать `when` и показать разные
 * ряды (срок / новый трафик / количество устройств).
 */
sealed interface PurchasedInfo {
    /**
     * Every variant exposes a gift recipient so the UI can show it without a `when`; null means
     * the purchase is for the user themself.
     */
    val giftTo: String?

    /** Расширение устройств — новый лимит и срок. */
    data class Devices(
        val count: Int,
        val months: Int,
        val newLimit: Int,
        val extended: Boolean,
    ) : PurchasedInfo {
        // Device extensions are never gifts, so this always returns null rather than taking a
        // constructor parameter.
        override val giftTo: String? get() = null
    }

    /** Полноценная подписка — срок + трафик + опц. устройства. */
    data class Subscription(
        val tierMonths: Int,
        val expiresAt: String,
        val trafficLabel: String,
        override val giftTo: String? = null,
        val devices: Int? = null,
    ) : PurchasedInfo

    /** Докупка гигабайтов. */
    data class Gigabytes(
        val addedGb: Int,
        override val giftTo: String? = null,
    ) : PurchasedInfo
}
