/*
 * Decodes a referral code together with its list of invited rows.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable data class CodeDetails(val code: ReferralCode, val invites: List<InvitedRow>)
