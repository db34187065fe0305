/*
 * Serializable ticket record; input may omit unreadByUser, which then becomes zero, but must
 * supply every other field.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketDetail(
    val id: String,
    val subject: String,
    val status: String,
    val lastMessageAt: String,
    val unreadByUser: Int = 0,
    val createdAt: String,
)
