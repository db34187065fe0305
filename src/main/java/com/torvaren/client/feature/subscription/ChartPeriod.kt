package com.torvaren.client.feature.subscription

/** Период агрегации графика: дни / недели / месяцы. */
internal enum class ChartPeriod(val title: String) { DAYS("Дни"), WEEKS("Недели"), MONTHS("Месяцы") }
