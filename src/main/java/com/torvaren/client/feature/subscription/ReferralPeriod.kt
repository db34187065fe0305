package com.torvaren.client.feature.subscription

/** Период выборки рефералов. */
enum class ReferralPeriod { DAY, WEEK, MONTH, ALL }
