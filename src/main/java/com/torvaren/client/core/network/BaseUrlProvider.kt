package com.torvaren.client.core.network

import com.torvaren.client.BuildConfig
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Backend base URL ending in "/". The JVM property torvaren.api.base.url takes precedence over
 * BuildConfig.API_BASE_URL.
 */
@Singleton
class BaseUrlProvider @Inject constructor() {
    val baseUrl: String =
        (System.getProperty("torvaren.api.base.url") ?: BuildConfig.API_BASE_URL).trimEnd('/') + "/"
}

/** Relative media paths from the API resolved against the base URL; blank gives null. */
fun BaseUrlProvider.resolveMediaUrl(url: String?): String? = when {
    url.isNullOrBlank() -> null
    "://" in url -> url
    else -> baseUrl + url.removePrefix("/")
}

@JvmName("resolveMediaUrlOf")
fun resolveMediaUrl(baseUrl: BaseUrlProvider, url: String?): String? = baseUrl.resolveMediaUrl(url)
