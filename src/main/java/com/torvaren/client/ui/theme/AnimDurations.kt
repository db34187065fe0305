/*
 * Shared animation durations as Int constants, from Fast 150 to Slow 350.
 */
package com.torvaren.client.ui.theme

/**
 * Длительности анимаций.
 */
object AnimDurations {
    const val Fast = 150
    const val Normal = 250
    const val Slow = 350
}
