/*
 * State for the support ticket list: summaries, a loading flag and an error message.
 */
package com.torvaren.client.feature.support

import com.torvaren.client.core.network.SupportTicketSummary

data class SupportListUi(
    val items: List<SupportTicketSummary> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
