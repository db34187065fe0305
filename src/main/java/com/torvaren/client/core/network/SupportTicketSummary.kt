/*
 * Serializable summary of one support ticket; absent unreadByUser and lastMessage decode as 0 and
 * null.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketSummary(
    val id: String,
    val subject: String,
    val status: String,
    val lastMessageAt: String,
    val unreadByUser: Int = 0,
    val createdAt: String,
    val lastMessage: SupportTicketLastMessage? = null
)
