package com.torvaren.client.navigation

internal object Routes {
    const val DEVICES = "devices"
    const val DEVICE_ADDON = "device_addon?packId={packId}"
    const val LANGUAGE = "language"
    const val THEME = "theme"
}
