/*
 * Holds one server entry as a kotlinx.serialization data class: identity, protocol and host, plus
 * optional port, transport, security, SNI, country code, link and xray config text.
 */
package com.torvaren.client.core.domain.models

import kotlinx.serialization.Serializable

/**
 * When decoding, the properties with defaults may be missing and become null, while id, name,
 * protocol and host must be present.
 */
@Serializable
data class OwnServer(
    val id: String,
    val name: String,
    val link: String? = null,
    val xrayConfig: String? = null,
    val protocol: String,
    val host: String,
    val port: Int? = null,
    val transport: String? = null,
    val security: String? = null,
    val sni: String? = null,
    val countryCode: String? = null
)
