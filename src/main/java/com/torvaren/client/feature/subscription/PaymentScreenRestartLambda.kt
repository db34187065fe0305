/*
 * Stores every argument of one payment-screen call and, when invoked with a Composer and an Int,
 * repeats that call through restartPaymentScreen, adding the composer and flags it receives;
 * changed and defaultMask pass through unchanged.
 */
package com.torvaren.client.feature.subscription

import androidx.compose.runtime.Composer

/** Recomposition callback that re-invokes the payment screen with its captured arguments. */
class PaymentScreenRestartLambda(
    val title: String,
    val days: Int,
    val amount: Double,
    val currency: String,
    val onBack: () -> Unit,
    val onDone: () -> Unit,
    val viewModel: SubscriptionViewModel,
    val changed: Int,
    val defaultMask: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, flags: Int): Any? =
        restartPaymentScreen(
            title, days, amount, currency, onBack, onDone, viewModel, changed, defaultMask,
            composer, flags
        )
}
