/*
 * Serializable app release record: decoding requires versionCode and downloadUrl, and an omitted
 * mandatory flag defaults to true.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String? = null,
    val mandatory: Boolean = true,
    val changelog: String = "",
    val sizeBytes: Long? = null,
    val downloadUrl: String,
)
