package com.torvaren.client.core.domain

/** Health status of a server. */
enum class HealthStatus { OK, DEGRADED, DOWN, UNKNOWN }
