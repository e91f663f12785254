package uz.moliya.finance.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import uz.moliya.finance.AppContainer

/**
 * The online screen: the web app at the API base, signed in through the cookie that SessionBridge
 * set. While it shows, the background refresh keeps the local cache fresh for offline use.
 */
@Composable
fun WebAppScreen(container: AppContainer) {
    DisposableEffect(container) {
        container.syncManager.startBackgroundRefresh()
        onDispose { container.syncManager.stopBackgroundRefresh() }
    }
    val saved by container.sessionStore.apiBaseFlow.collectAsState(initial = null)
    val base = saved?.ifBlank { container.defaultApiBase() } ?: return
    key(base) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = WebViewClient()
                    loadUrl(base)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
