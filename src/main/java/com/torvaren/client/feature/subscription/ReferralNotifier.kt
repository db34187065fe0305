package com.torvaren.client.feature.subscription

/**
 * Доставка реферальных событий пользователю.
 */
interface ReferralNotifier {
    /**
     * Suspends, so delivery may do I/O; call it from a coroutine.
     */
    suspend fun notify(event: ReferralEvent)
}
