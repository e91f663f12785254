package uz.moliya.finance.data

import android.webkit.CookieManager

/**
 * Hands the native login to the web app: the token becomes a cookie for the API base, which the
 * WebView of the online screen sends with its requests.
 */
object SessionBridge {
    fun applyWebSession(base: String, token: String) {
        CookieManager.getInstance().apply {
            setCookie(base, "access_token=$token; path=/")
            flush()
        }
    }
}
