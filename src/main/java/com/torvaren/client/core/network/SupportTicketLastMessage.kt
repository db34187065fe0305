/*
 * Serializable last-message record; every field has a default, so input may omit any of them.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketLastMessage(
    val ticketId: String? = null,
    val body: String = "",
    val authorType: String = "USER",
    val createdAt: String = "",
)
