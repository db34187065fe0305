/*
 * Holds traffic figures in gigabytes and derives how much of the package is left and whether one
 * exists.
 */
package com.torvaren.client.feature.home

import kotlin.ranges.coerceAtLeast

internal data class TrafficSummary(
    val usedGb: Double,
    val packageGb: Double,
    val packageUsedGb: Double,
) {
    /**
     * Clamped at zero, so using 12 of a 10 GB package gives 0, not -2.
     */
    val packageLeftGb: Double get() = (packageGb - packageUsedGb).coerceAtLeast(0.0)
    val hasPackage: Boolean get() = packageGb > 0.0
}
