/*
 * Serializable enum of the two kinds an OwnSource can have.
 */
package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

@Serializable
enum class OwnSourceKind {
    SUBSCRIPTION,
    LINKS
}
