package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

/** Слайд онбординга. */
@Serializable
data class OnboardingSlide(
    val id: String,
    val kind: String = "ONBOARDING",
    val title: String,
    val body: String,
    val mediaType: String = "IMAGE",
    val layout: String = "CARD",
    val imageUrl: String? = null,
    val videoUrl: String? = null,
    val ctaLabel: String? = null,
    val position: Int = 0
)
