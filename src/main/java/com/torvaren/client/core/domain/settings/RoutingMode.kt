/*
 * Declares the three routing modes a setting can hold: GLOBAL, RULES, PER_APP.
 */
package com.torvaren.client.core.domain.settings

enum class RoutingMode {
    GLOBAL,
    RULES,
    PER_APP,
}
