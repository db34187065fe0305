package com.torvaren.client.feature.subscription

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Грузит http/https-страницы в самом WebView, а ссылки с прочими схемами открывает через ОС. */
private class WataWebViewClient : WebViewClient() {

    /**
     * Returning false lets the WebView load the page itself, and returning true means the
     * navigation is handled here.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url ?: return false
        return when (url.scheme?.lowercase()) {
            "http", "https" -> false // грузим в самом WebView (в т.ч. переход на чек WATA)
            else -> {
                // любые внешние схемы (tg:, intent:, whatsapp: и т.п.) — не навигируем в WebView,
                // а открываем через ОС (или глушим, если приложения нет — крэша быть не должно).
                runCatching {
                    // With no view there is no context, so nothing is opened, but the link is
                    // still kept out of the WebView.
                    val context = view?.context ?: return@runCatching
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                // This returns true even when startActivity threw or there was no context, so the
                // WebView never tries to load a non-web scheme.
                true
            }
        }
    }
}
