/*
 * Holds one support ticket's chat state: its loaded detail, loading and error status, the unsent
 * draft text, sending status and pending attachments.
 */
package com.torvaren.client.feature.support

import com.torvaren.client.core.network.SupportTicketWithMessages

data class SupportChatUi(
    val ticketId: String,
    val detail: SupportTicketWithMessages? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val draft: String = "",
    val isSending: Boolean = false,
    val pendingAttachments: List<String> = emptyList(),
)
