/*
 * Fetches plans, gigabyte packages, payment providers and the user concurrently into one
 * RefreshData.
 */
package com.torvaren.client.feature.subscription

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun BuyViewModel.fetchRefreshData(): RefreshData = coroutineScope {
    // Only a plans failure aborts the refresh; other failures become null.
    val plans = async { api.getPlans() }
    val gbs = async { runCatching { api.getGigabytePackages() }.getOrNull() }
    val provs = async { runCatching { api.listPaymentProviders() }.getOrNull() }
    val me = async { runCatching { api.getMe() }.getOrNull() }
    RefreshData(plans.await(), gbs.await(), provs.await(), me.await())
}
