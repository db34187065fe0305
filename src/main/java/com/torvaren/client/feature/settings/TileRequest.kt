/*
 * Four plain constants, ADDED, ALREADY, DECLINED and MANUAL, with no data or behavior.
 */
package com.torvaren.client.feature.settings

internal enum class TileRequest { ADDED, ALREADY, DECLINED, MANUAL }
