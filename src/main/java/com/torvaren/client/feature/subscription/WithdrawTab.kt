/*
 * Lists the two withdrawal methods, card or crypto, selectable as tabs.
 */
package com.torvaren.client.feature.subscription

enum class WithdrawTab { CARD, CRYPTO }
