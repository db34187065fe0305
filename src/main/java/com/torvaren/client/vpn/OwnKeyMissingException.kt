/*
 * Signals that the own key was not found, as an IllegalStateException with a fixed message.
 */
package com.torvaren.client.vpn

internal class OwnKeyMissingException : IllegalStateException("own key not found")
