/*
 * Orders plan tiers by ascending month count, using the natural ordering of months.
 */
package com.torvaren.client.feature.subscription

import com.torvaren.client.core.domain.models.PlanTier

private object RefreshPlanTierComparator : Comparator<PlanTier> {
    override fun compare(a: PlanTier, b: PlanTier): Int = compareValues(a.months, b.months)
}
