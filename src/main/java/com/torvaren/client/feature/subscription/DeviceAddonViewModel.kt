package com.torvaren.client.feature.subscription

/** Цена одного слота за месяц. */
val DeviceAddonUi.price: Double get() = info?.addon?.pricePerMonth ?: 0.0

/**
 * With 2 slots for 3 months at 4.0, the total is 24.0; it is 0.0 while pricing is absent.
 */
val DeviceAddonUi.total: Double get() = count * months * price
