/*
 * Shows a payment screen driven by a shared BuyViewModel. Depending on its state, the screen draws
 * a result overlay, closes itself, or shows a header with the amount above a WebView loading the
 * payment link. Exit runs through the view model: the buttons call dismissSheet, and the screen
 * calls onDismiss only once it sees paymentUrl become null. The WebView keeps http and https
 * navigation inside the page and hands any other scheme to an external app.
 */
package com.torvaren.client.feature.subscription

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * Экран оплаты: заголовок с суммой и WebView платёжной страницы.
 * После завершения оплаты показывает результат.
 */
@Composable
fun PaymentWebScreen(
    amountLabel: String,
    parentOwner: ViewModelStoreOwner?,
    onDismiss: () -> Unit,
    onPaid: () -> Unit,
) {
    // Резолвим owner корректно: parentOwner → LocalViewModelStoreOwner → ошибка
    val owner = parentOwner ?: LocalViewModelStoreOwner.current!!
    // Using the given owner returns the BuyViewModel already stored on it, so this screen shares
    // state with its caller. If both owners are null, the !! throws before anything is drawn.
    val vm: BuyViewModel = hiltViewModel(owner)
    val ui by vm.state.collectAsStateWithLifecycle()

    // Показываем экран результата если оплата завершена
    val result = ui.paymentResult
    // A result wins over the link: the overlay shows even while paymentUrl is still set. On close,
    // SUCCESS leads to onPaid and any other value to onDismiss, both after clearResult.
    if (result != null) {
        PaymentResultOverlay(
            success = result == PaymentResult.SUCCESS,
            purchased = ui.purchased,
            onClose = {
                vm.clearResult()
                if (result == PaymentResult.SUCCESS) onPaid() else onDismiss()
            },
        )
        // Returning here skips the BackHandler and the effect below, so while the overlay is up,
        // Back is not caught here and a null link does not call onDismiss.
        return
    }

    // Leaving by Back ends the payment as the close button does; dropping the link closes the
    // screen through the effect below, once.
    BackHandler { vm.dismissSheet() }
    val url = ui.paymentUrl
    // Без ссылки на оплату экран закрывается
    LaunchedEffect(url) { if (url == null) onDismiss() }
    // Returns early so nothing is drawn during the frames before the caller removes the screen.
    if (url == null) {
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA)),
        verticalArrangement = Arrangement.Top,
    ) {
        // Заголовок экрана
        val topPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        // The top padding is the status bar height plus 8dp, keeping the title below the system
        // bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = topPad + 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the free width, which pushes the close button to the row's end.
            Column(Modifier.weight(1f)) {
                Text("Оплата", fontWeight = FontWeight.Black, fontSize = 20.sp, color = Color(0xFF0F172A))
                Text("Итого к оплате · $amountLabel", fontSize = 12.sp, color = Color(0xFF6B7280))
            }
            Box(
                modifier = Modifier.size(34.dp).clip(CircleShape).background(Color(0xFFE5E7EB)).clickable {
                    // Dropping the link closes the screen through the effect above.
                    vm.dismissSheet()
                },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, "Закрыть", modifier = Modifier.size(18.dp), tint = Color(0xFF0F172A))
            }
        }

        // WebView платёжной страницы на всё оставшееся место
        WataWebViewFull(url = url, modifier = Modifier.fillMaxWidth().weight(1f).background(Color.White))
    }
}

/**
 * Полноэкранный WebView платёжной страницы; ссылки не на http(s) открываются во внешних приложениях.
 */
@Composable
fun WataWebViewFull(url: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // loadUrl runs only inside factory, and there is no update block. A later url passed to this
    // composable is therefore not loaded into the existing WebView.
    AndroidView(
        factory = {
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                    // An https payment page cannot load http subresources.
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                }
                isVerticalScrollBarEnabled = true
                overScrollMode = View.OVER_SCROLL_ALWAYS
                webViewClient = object : WebViewClient() {
                    // Returning false lets the WebView load the link itself. Returning true means
                    // the app has handled it.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        // A missing request or scheme falls through to normal loading.
                        val reqUrl = request?.url ?: return false
                        val scheme = reqUrl.scheme?.lowercase() ?: return false
                        if (scheme == "http" || scheme == "https") return false
                        // runCatching swallows a failed startActivity, for example when no app
                        // handles the scheme. The link is still reported as handled, so the
                        // WebView does not try to load it.
                        runCatching {
                            val c = view?.context ?: return@runCatching
                            c.startActivity(Intent(Intent.ACTION_VIEW, reqUrl).apply {
                                // NEW_TASK allows the start to succeed even if the view's context
                                // is not an Activity.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                        }
                        return true
                    }
                }
                setBackgroundColor(android.graphics.Color.WHITE)
                loadUrl(url)
            }
        },
        modifier = modifier,
    )
}
