/*
 * Exposes app actions to page JavaScript. bind registers this object, and each
 * @JavascriptInterface method forwards to the observer given at construction, first converting
 * arguments the page can only send as text. getAuth is the one call that returns data, serialised
 * with Gson.
 */
package com.bratalix.skysportsff.webhandling

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.bratalix.skysportsff.data.UserAuth
import com.google.gson.Gson

/**
 * The page's bridge to the app, bound as "Android". Each call is handed to the observer.
 */
class AndroidJSInterface(private val observer: AndroidJSObserver) {

    /**
     * Bridge calls reach these methods on the web view's bridge thread, not the main thread, so an
     * implementation that touches views must switch threads.
     */
    interface AndroidJSObserver {
        fun login()
        fun getAuth(): UserAuth?
        fun myAccount()
        fun softLogout()
        fun hardLogout()
        fun tokenExpired()
        fun launchCrossSell(loggedInLink: String)
        fun share(pin: String?, highestPosition: Int?, currentCompetitionId: Int?)
        fun shareArticle(title: String, url: String)
        fun depositRequired()
        fun upgradeRequired()
    }

    fun bind(webView: WebView) = webView.addJavascriptInterface(this, "Android")

    @JavascriptInterface
    fun login() = observer.login()

    /**
     * The signed-in user as JSON, in the form AuthenticationManager stores it; null when signed out.
     */
    @JavascriptInterface
    fun getAuth(): String? = observer.getAuth()?.let { Gson().toJson(it) }

    @JavascriptInterface
    fun myAccount() = observer.myAccount()

    @JavascriptInterface
    fun softLogout() = observer.softLogout()

    @JavascriptInterface
    fun hardLogout() = observer.hardLogout()

    @JavascriptInterface
    fun tokenExpired() = observer.tokenExpired()

    @JavascriptInterface
    fun launchCrossSell(loggedInLink: String) = observer.launchCrossSell(loggedInLink)

    /**
     * The numbers come as text, since the page may leave them out (null or "undefined").
     */
    @JavascriptInterface
    fun share(pin: String?, highestPosition: String?, currentCompetitionId: String?) =
        observer.share(pin, highestPosition?.toIntOrNull(), currentCompetitionId?.toIntOrNull())

    @JavascriptInterface
    fun shareArticle(title: String, url: String) = observer.shareArticle(title, url)

    @JavascriptInterface
    fun depositRequired() = observer.depositRequired()

    @JavascriptInterface
    fun upgradeRequired() = observer.upgradeRequired()
}
