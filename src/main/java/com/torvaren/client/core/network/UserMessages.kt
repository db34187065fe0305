package com.torvaren.client.core.network

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import retrofit2.HttpException

private const val GENERIC_ERROR = "Что-то пошло не так. Попробуйте ещё раз."
private const val NETWORK_ERROR = "Не получилось подключиться. Проверьте интернет и попробуйте позже."
private const val SERVER_ERROR = "Сервис временно недоступен. Попробуйте позже."

/** A Russian sentence fit to show as is: not blank, no code, JSON, markup or stack trace. */
fun String?.isUserFacingText(): Boolean =
    this != null && isNotBlank() && length <= 300 && trimStart()[0] !in "{[<" &&
        "Exception" !in this && any { it in 'А'..'я' || it == 'ё' || it == 'Ё' }

@JvmName("isUserFacingTextOf")
fun isUserFacingText(text: String?): Boolean = text.isUserFacingText()

fun String?.userFacingOr(fallback: String): String =
    if (this != null && isUserFacingText()) this else fallback

@JvmName("userFacingOrOf")
fun userFacingOr(text: String?, fallback: String = GENERIC_ERROR): String = text.userFacingOr(fallback)

/** ApiException as is; an HTTP error with its body's `code` and `error`; anything else null. */
fun Throwable.toApiException(): ApiException? = when (this) {
    is ApiException -> this
    is HttpException -> {
        val body = runCatching {
            Json.parseToJsonElement(response()?.errorBody()?.string().orEmpty()) as? JsonObject
        }.getOrNull()
        fun text(key: String) = (body?.get(key) as? JsonPrimitive)?.contentOrNull
        ApiException(code(), text("code"), text("error") ?: message())
    }
    else -> null
}

@JvmName("toApiExceptionOf")
fun toApiException(error: Throwable): ApiException? = error.toApiException()

/** Text for the user: the server's own wording when fit, else by kind of failure. */
fun Throwable.userMessage(fallback: String = GENERIC_ERROR): String {
    if (this is IOException) return NETWORK_ERROR
    val api = toApiException() ?: return message.userFacingOr(fallback)
    return api.message.userFacingOr(if (api.httpCode >= 500) SERVER_ERROR else fallback)
}

@JvmName("userMessageOf")
fun userMessage(error: Throwable, fallback: String = GENERIC_ERROR): String = error.userMessage(fallback)
