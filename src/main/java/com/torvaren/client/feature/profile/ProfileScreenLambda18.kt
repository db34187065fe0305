package com.torvaren.client.feature.profile

import androidx.compose.runtime.Composer

/**
 * Holds a fixed set of values for profileScreenItem18 so it can run later as a composable lambda.
 */
class ProfileScreenLambda18(
    val callback0: () -> kotlin.Unit,
    val callback1: () -> kotlin.Unit,
    val callback2: () -> kotlin.Unit,
    val callback3: () -> kotlin.Unit,
    val callback4: () -> kotlin.Unit,
    val callback5: () -> kotlin.Unit,
    val callback6: () -> kotlin.Unit,
    val callback7: () -> kotlin.Unit,
    val callback8: () -> kotlin.Unit,
    val callback9: () -> kotlin.Unit,
    val callback10: () -> kotlin.Unit,
    val callback11: () -> kotlin.Unit,
    val model: ProfileViewModel,
    val value13: kotlin.Int,
    val value14: kotlin.Int,
    val value15: kotlin.Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Forwards the sixteen captured values unchanged, followed by the composer and the int
     * argument.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        profileScreenItem18(callback0,
    callback1,
    callback2,
    callback3,
    callback4,
    callback5,
    callback6,
    callback7,
    callback8,
    callback9,
    callback10,
    callback11,
    model,
    value13,
    value14,
    value15,p1, p2)
    }
}
