/*
 * Holds one inbox message as a serializable value, keeping its status and timestamps as raw
 * strings.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/**
 * When decoding, absent nullable fields become null, while absent fields without defaults make
 * decoding fail.
 */
@Serializable
data class InboxItem(
    val id: String,
    val campaignId: String,
    val title: String,
    val body: String,
    val emoji: String? = null,
    val imageUrl: String? = null,
    val status: String,
    val createdAt: String,
    val deliveredAt: String? = null,
    val readAt: String? = null,
    val ticketId: String? = null,
)
