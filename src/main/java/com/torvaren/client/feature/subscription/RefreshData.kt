/*
 * Groups the API responses of one refresh: the plan response is always present, while the gigabyte
 * packages, providers and user responses are nullable.
 */
package com.torvaren.client.feature.subscription

import com.torvaren.client.core.domain.models.Plan
import com.torvaren.client.core.domain.models.User
import com.torvaren.client.core.network.ApiResponse
import com.torvaren.client.core.network.GigabytePackage
import com.torvaren.client.core.network.PaymentProviderItem

internal data class RefreshData(
    val plans: ApiResponse<List<Plan>>,
    val gbs: ApiResponse<List<GigabytePackage>>?,
    val providers: ApiResponse<List<PaymentProviderItem>>?,
    val me: ApiResponse<User>?,
)
