/*
 * Pairs a ticket's detail with its messages, which decode as empty when absent.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketWithMessages(
    val ticket: SupportTicketDetail,
    val messages: List<SupportMessage> = emptyList()
)
