/*
 * Unread message count from the server; a missing count field decodes as 0.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UnreadCountResult(val count: Int = 0)
