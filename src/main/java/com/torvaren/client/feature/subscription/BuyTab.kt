/*
 * Names two buying tabs, one for subscriptions and one for gigabytes.
 */
package com.torvaren.client.feature.subscription

enum class BuyTab { SUBSCRIPTION, GIGABYTES }
