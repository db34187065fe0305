package com.torvaren.client.feature.profile

import androidx.compose.runtime.Composer

/**
 * Captures values for profileScreenItem22 and replays them in the same order each time it is
 * invoked.
 */
class ProfileScreenLambda22(
    val value0: Int,
    val text1: String,
    val text2: String,
    val text3: String,
    val text4: String,
    val value5: Long,
    val callback6: () -> Unit,
    val value7: Int,
    val value8: Int,
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(p1: Composer?, p2: Int?) {
        profileScreenItem22(value0,
    text1,
    text2,
    text3,
    text4,
    value5,
    callback6,
    value7,
    value8,p1, p2)
    }
}
