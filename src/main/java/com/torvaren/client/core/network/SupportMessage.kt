/*
 * Models one message in a support ticket thread as an immutable value that kotlinx.serialization
 * can encode and decode.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from decoded input, but the fields without defaults are
 * required.
 */
@Serializable
data class SupportMessage(
    val id: String,
    val ticketId: String,
    val authorType: String,
    val authorId: String? = null,
    val body: String,
    val attachmentUrl: String? = null,
    val attachmentType: String? = null,
    val createdAt: String,
    val readAt: String? = null
)
