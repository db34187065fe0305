/*
 * Plain value holder for one chart: bar values, labels, total and conversion.
 */
package com.torvaren.client.feature.subscription

internal data class ChartData(
    val bars: List<Int>,
    val labels: List<String>,
    val total: Int,
    val conversion: Int,
)
