package com.torvaren.client.vpn.own

/** Понятная ошибка собственного ключа; `network` — проблема сети, а не подписки/конфига. */
class OwnKeyException(message: String, val network: Boolean = false) : Exception(message)
