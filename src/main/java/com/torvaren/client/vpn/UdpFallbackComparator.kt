/*
 * Orders locations so those sharing the failed location's IP sort last, but only after a UDP
 * failure.
 */
package com.torvaren.client.vpn

import com.torvaren.client.core.domain.models.LocationItem
import kotlin.comparisons.compareValues

private class UdpFallbackComparator(
    private val failedOnUdp: Boolean,
    private val failed: LocationItem?,
) : Comparator<LocationItem> {
    /**
     * Each side maps to 1 if it matches the failed IP under a UDP failure, else 0. For example, a
     * matching a against a non-matching b gives 1 versus 0, so a sorts after b. Without a UDP
     * failure all locations compare equal.
     */
    override fun compare(a: LocationItem, b: LocationItem): Int =
        compareValues(
            if (failedOnUdp && a.ip == failed?.ip) 1 else 0,
            if (failedOnUdp && b.ip == failed?.ip) 1 else 0,
        )
}
