/*
 * Serializable plan reference; omitted planType or currency fields decode as null.
 */
package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class PlanRef(
    val id: String,
    val name: String,
    val planType: String? = null,
    val currency: String? = null
)
