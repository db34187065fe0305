/*
 * Serializable message payload whose attachment URL and type default to null, so a text-only
 * message can omit both.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PostMessageBody(
    val body: String,
    val attachmentUrl: String? = null,
    val attachmentType: String? = null,
)
