/*
 * Declares five log levels, ordered by ordinal: NONE, ERROR, WARN, INFO, DEBUG.
 */
package com.torvaren.client.core.domain.settings

enum class LogLevel {
    NONE,
    ERROR,
    WARN,
    INFO,
    DEBUG,
}
