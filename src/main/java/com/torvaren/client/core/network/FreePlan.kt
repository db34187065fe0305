/*
 * Serializable value holding one whole-number monthly gigabyte allowance, compared by value as a
 * data class.
 */
package com.torvaren.client.core.network

import kotlinx.serialization.Serializable

@Serializable
data class FreePlan(val gbPerMonth: Int)
