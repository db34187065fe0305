/*
 * Carries a ticket's subject and body text as one kotlinx-serializable value.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateTicketBody(
    val subject: String,
    val body: String,
)
