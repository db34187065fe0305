/*
 * Wraps the ClientApi support endpoints. Each method except markRead turns the response into its
 * payload, or throws IllegalStateException with the server's error text or a fixed fallback
 * message. SupportListViewModel catches these exceptions and shows their message to the user. list
 * treats a missing payload as an empty list, while get, create and postMessage reject it.
 */
package com.torvaren.client.feature.support

import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.CreateTicketBody
import com.torvaren.client.core.network.PostMessageBody
import com.torvaren.client.core.network.SupportMessage
import com.torvaren.client.core.network.SupportTicketSummary
import com.torvaren.client.core.network.SupportTicketWithMessages
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupportRepository @Inject constructor(
    private val api: ClientApi,
) {
    suspend fun list(): List<SupportTicketSummary> {
        val res = api.listTickets()
        // A successful response with no data gives an empty list, not an error.
        if (!res.success) throw IllegalStateException(res.error ?: "Не удалось загрузить тикеты")
        return res.data ?: emptyList()
    }

    suspend fun get(id: String): SupportTicketWithMessages {
        val res = api.getTicket(id)
        // A success flag alone is not enough here: a response that succeeds but has no data is
        // also thrown, with the not-found fallback when the server sends no error text.
        if (!res.success || res.data == null) {
            throw IllegalStateException(res.error ?: "Тикет не найден")
        }
        return res.data
    }

    suspend fun create(subject: String, body: String): String {
        val res = api.createTicket(CreateTicketBody(subject, body))
        if (!res.success || res.data == null) {
            throw IllegalStateException(res.error ?: "Не удалось создать тикет")
        }
        // Only the new ticket's id is returned to the caller; the rest of the created record is
        // dropped.
        return res.data.id
    }

    suspend fun postMessage(
        ticketId: String,
        body: String,
        attachmentUrl: String? = null,
        attachmentType: String? = null,
    ): SupportMessage {
        // The attachment fields default to null, so a text-only message sends them as null.
        val res = api.postTicketMessage(
            ticketId,
            PostMessageBody(body = body, attachmentUrl = attachmentUrl, attachmentType = attachmentType),
        )
        if (!res.success || res.data == null) {
            throw IllegalStateException(res.error ?: "Не удалось отправить сообщение")
        }
        return res.data
    }

    // Failures are ignored: marking as read is best-effort.
    suspend fun markRead(ticketId: String) {
        runCatching { api.markTicketRead(ticketId) }
    }

    suspend fun close(ticketId: String) {
        val res = api.closeTicket(ticketId)
        // Only the success flag is checked; any payload returned on close is ignored.
        if (!res.success) throw IllegalStateException(res.error ?: "Не удалось закрыть тикет")
    }
}
