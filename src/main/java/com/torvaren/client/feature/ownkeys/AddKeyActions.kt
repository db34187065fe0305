/*
 * Holds three no-argument callbacks so callers can pass them as one value.
 */
package com.torvaren.client.feature.ownkeys

class AddKeyActions(
    val fromSubscription: () -> Unit,
    val fromClipboard:    () -> Unit,
    val fromQr:           () -> Unit
)
