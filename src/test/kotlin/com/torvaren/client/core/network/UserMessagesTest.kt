/*
 * Checks the helpers that turn failures into text fit for users. An HttpException's error body is
 * parsed into an ApiException with the HTTP code, the server's code and its message, and other
 * cases fall back to fixed Russian texts or to the caller's fallback. Each helper is exercised in
 * both its extension form and its plain-function form. The last test covers how BaseUrlProvider
 * resolves media URLs.
 */
package com.torvaren.client.core.network

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class UserMessagesTest {
    /**
     * Wraps a JSON-typed error body in a retrofit HttpException, so the helpers parse it the way a
     * server reply would be parsed.
     */
    private fun http(code: Int, body: String) =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun errorBodyGivesApiCodeAndServerText() {
        val e = http(409, """{"success":false,"error":"Промокод уже использован","code":"PROMO_USED"}""")
        val api = e.toApiException()!!
        assertEquals(409, api.httpCode)
        assertEquals("PROMO_USED", api.apiCode)
        assertEquals("Промокод уже использован", api.userMessage("запасной"))
        // The message still comes through when the body has only an error field and no success or
        // code.
        assertEquals("Промокод уже использован", userMessage(toApiException(http(409, """{"error":"Промокод уже использован"}"""))!!))
    }

    @Test
    fun technicalErrorsFallBackToRussianTexts() {
        // For this 502 the body's English text is dropped in favour of a fixed service-unavailable
        // message.
        assertEquals("Сервис временно недоступен. Попробуйте позже.",
            http(502, """{"error":"Bad gateway"}""").userMessage("запасной"))
        // A non-JSON body still yields an ApiException, but with a null apiCode, and the message
        // becomes the caller's fallback.
        assertEquals("Не найдено", http(404, "<html>404</html>").userMessage("Не найдено"))
        assertNull(http(404, "<html>404</html>").toApiException()!!.apiCode)
        assertEquals("Не получилось подключиться. Проверьте интернет и попробуйте позже.",
            userMessage(IOException("timeout"), "запасной"))
        // A message like a stack location is not shown; the fallback is returned instead.
        assertEquals("запасной", IllegalStateException("NPE at Foo.kt:12").userMessage("запасной"))
        assertNull(toApiException(IllegalStateException()))
    }

    @Test
    fun userFacingTextRules() {
        // Going by these cases, Cyrillic prose counts as user-facing, while an upper-case code, a
        // JSON fragment and null do not.
        assertTrue("Лимит устройств исчерпан".isUserFacingText())
        assertFalse(isUserFacingText("DEVICE_LIMIT_EXCEEDED"))
        assertFalse("""{"error":"Ошибка"}""".isUserFacingText())
        assertFalse(isUserFacingText(null))
        assertEquals("запасной", null.userFacingOr("запасной"))
        assertEquals("Код неверный", userFacingOr("Код неверный", "запасной"))
        // Called without a fallback, a text that is not user-facing becomes the generic try-again
        // message.
        assertEquals("Что-то пошло не так. Попробуйте ещё раз.", userFacingOr("Internal error"))
    }

    @Test
    fun mediaUrlsResolveAgainstBaseUrl() {
        // The base URL gains a trailing slash, and relative media paths are joined to it. Absolute
        // URLs pass through unchanged, and blank input gives null.
        System.setProperty("torvaren.api.base.url", "http://127.0.0.1:9")
        val base = BaseUrlProvider()
        System.clearProperty("torvaren.api.base.url")
        assertEquals("http://127.0.0.1:9/", base.baseUrl)
        assertEquals("http://127.0.0.1:9/media/a.png", base.resolveMediaUrl("/media/a.png"))
        assertEquals("https://cdn.example/b.mp4", resolveMediaUrl(base, "https://cdn.example/b.mp4"))
        assertNull(base.resolveMediaUrl(" "))
    }
}
