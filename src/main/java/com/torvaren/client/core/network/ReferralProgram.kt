/*
 * Holds serializable referral settings, each with a default, and builds share links from a
 * referral code.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/** Referral program channels and link helpers. */
@Serializable
data class ReferralProgram(
    val siteEnabled: Boolean = true,
    val botEnabled: Boolean = true,
    val promoEnabled: Boolean = true,
    val siteBaseUrl: String = "",
    val botUsername: String = "SampleService_bot",
    val botStartPrefix: String = "ref_",
    val defaultTrialDays: Int = 5,
) {
    /**
     * Appends the code straight after siteBaseUrl with no separator added, so any slash must
     * already end the base.
     */
    fun siteLink(code: String): String {
        val base = siteBaseUrl.trimEnd(*charArrayOf())
        return "$base$code"
    }

    fun botLink(code: String): String {
        return "https://t.me/$botUsername?start=$botStartPrefix$code"
    }
}
