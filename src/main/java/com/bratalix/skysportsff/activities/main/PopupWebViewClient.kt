package com.bratalix.skysportsff.activities.main

import android.webkit.WebView
import android.webkit.WebViewClient

import com.bratalix.skysportsff.webhandling.NativeHandler

/**
 * WebViewClient attached to the second (popup) WebView.
 *
 * Returns whether [NativeHandler] handled the URL; when it did not, the popup
 * view is re-attached to the parent WebView.
 */
class PopupWebViewClient(
    private val activity: MainActivity,
    private val view: WebView?,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        webView: WebView,
        url: String,
    ): Boolean {
        val shouldOverride = NativeHandler.handleUrl(activity, url)
        if (!shouldOverride) {
            // Removing first avoids addView throwing because the popup already has a parent.
            try {
                view?.removeView(activity.mWebViewPopUp)
            } catch (e: Exception) {
                // Best effort cleanup; popup may not still be attached.
            }
            view?.addView(activity.mWebViewPopUp)
        }
        // True tells the WebView the URL was handled and must not load; false lets loading
        // proceed.
        return shouldOverride
    }
}
