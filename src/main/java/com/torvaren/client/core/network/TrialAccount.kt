/*
 * Serializable trial account record: email is required, while an absent publicId decodes as null.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TrialAccount(
    val email: String,
    val publicId: String? = null
)
