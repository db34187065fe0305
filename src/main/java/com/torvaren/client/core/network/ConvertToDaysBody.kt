package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

// ── referral convert-to-days ──────────────────────────────────────────────
@Serializable data class ConvertToDaysBody(val rubles: Double)
