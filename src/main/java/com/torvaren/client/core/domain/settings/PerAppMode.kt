/*
 * Declares the three per-app modes a setting can hold: ALL, INCLUDE, EXCLUDE.
 */
package com.torvaren.client.core.domain.settings

enum class PerAppMode {
    ALL,
    INCLUDE,
    EXCLUDE,
}
