package com.torvaren.client.feature.support

data class SupportCreateUi(
    val subject: String = "",
    val body: String = "",
    val isSending: Boolean = false,
    val error: String? = null,
    val createdTicketId: String? = null,
    /**
     * Attachments posted to the new ticket one-by-one
     * after the create call returns the ticket id.
     */
    val pendingAttachments: List<String> = emptyList(),
) {
    /**
     * Limits apply to trimmed text: subject 2 to 150 characters, body at least 2, so
     * whitespace-only input fails.
     */
    val isValid get() = subject.trim().length in 2..150 && body.trim().length >= 2
}
