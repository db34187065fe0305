package com.torvaren.client.feature.subscription

/** UI-состояние активации промокода. */
data class PromoUi(
    val code: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val errorCode: String? = null,
    val successDays: Int? = null, // not null — промокод активирован, +N дней
    val needsAuth: Boolean = false, // попытка активировать без авторизации → запросить вход
)
