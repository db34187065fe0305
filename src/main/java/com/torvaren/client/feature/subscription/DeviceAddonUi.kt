package com.torvaren.client.feature.subscription

import com.torvaren.client.core.network.DeviceState

/** UI-состояние покупки +устройств. */
data class DeviceAddonUi(
    val isLoading: Boolean = true,
    val error: String? = null,
    /** Панель устройств (цена + лимиты). */
    val info: DeviceState? = null,
    /** Выбранный пакет (id). */
    val packId: String? = null,
    /** Кол-во слотов. */
    val count: Int = 1,
    /** Срок в месяцах. */
    val months: Int = 1,
    /** Страна пользователя для выбора способа оплаты. */
    val userCountryCode: String? = null,
    // Чекаут (bottom-sheet оплаты).
    val isCheckoutSheetVisible: Boolean = false,
    val selectedCountry: PaymentCountry? = null,
    val showCountryList: Boolean = false,
    val paymentProviders: List<String>? = null,
    val checkoutBusy: Boolean = false,
    val checkoutError: String? = null,
    val paymentUrl: String? = null,
    val paymentId: String? = null,
    val paymentResult: PaymentResult? = null,
    val purchased: PurchasedInfo.Devices? = null,
)
