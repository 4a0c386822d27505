/*
 * Shows the account deposit page in a WebView that starts with a clean state and closes itself
 * when navigation reaches a known redirect or logout address. onCreate configures the WebView,
 * then clears its cache, history and cookies, then loads the page through loadUrlWithConsent. The
 * page client toggles a loading overlay and intercepts navigation. The chrome client hosts any
 * window the page opens in a separate popup WebView, and that popup's client hands every link to
 * an external browser. The back key first dismisses the overlay, then steps back through the
 * WebView history.
 */
package com.bratalix.skysportsff.activities.deposit

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bratalix.skysportsff.App
import com.bratalix.skysportsff.activities.BaseActivity
import com.bratalix.skysportsff.databinding.ActivityDepositBinding
import com.bratalix.skysportsff.loadUrlWithConsent

class DepositActivity : BaseActivity() {
    /**
     * Set in onCreate before any WebView callback or key event reads it.
     */
    private lateinit var binding: ActivityDepositBinding
    /**
     * Holds the most recent popup. A new window replaces the reference, and onCloseWindow destroys
     * whichever popup it points to.
     */
    private var mWebViewPopUp: WebView? = null
    private val depositUrl = "https://auth.accounts-provider.example/account/deposit?client_id=YOUR_CLIENT_ID&redirect_uri=com.example.fantasyfootball.app://oauth/provider"
    /**
     * onPageStarted shows the overlay, but onPageFinished hides it only when progress reads 100.
     * Below 100, the overlay stays until a later callback hides it.
     */
    private val client: WebViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showLoading()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (binding.webView.progress == 100) {
                hideLoading()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (request != null) {
                // Account redirects close the screen; a logout also reports RESULT_OK
                if (request.url.toString() == "https://auth.accounts-provider.example/account/redirect?client_id=YOUR_CLIENT_ID") {
                    finish()
                    return true
                } else if (request.url.toString().startsWith("https://www.wagering-site.example/secure/identity/logout")) {
                    setResult(RESULT_OK)
                    finish()
                    return true
                } else if (request.url.toString() == "https://auth.accounts-provider.example/account/redirect?client_id=account") {
                    finish()
                    return true
                }
                System.out.print(request.url)
            }
            // A null request or an unmatched address gets the default behaviour, so the WebView
            // loads it.
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDepositBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // Settings and clients must be in place before the load below; otherwise the first page
        // would run without JavaScript, the loading overlay or the redirect checks.
        setupWebview(binding.webView)
        // Clearing cache, history and cookies on every creation means each visit starts with no
        // earlier session in this WebView.
        binding.webView.clearCache(true)
        binding.webView.clearHistory()
        clearCookies()
        binding.webView.loadUrlWithConsent(this, depositUrl)
    }

    /**
     * With a non-null connectivity manager and no valid network, keys go straight to the default
     * handling, bypassing the overlay and page history. Otherwise any key, not only back, first
     * dismisses a visible overlay. Back then walks the WebView history and falls to the default
     * handling once that history is empty.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (App.connectivityManager != null && !App.connectivityManager!!.hasValidNetworks()) {
            return super.onKeyDown(keyCode, event)
        }
        if (binding.loadingview.visibility == View.VISIBLE) {
            hideLoading()
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showLoading() {
        binding.loadingview.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.loadingview.visibility = View.GONE
    }

    /**
     * Passing null skips the completion callback, and flush writes the cleared state to storage.
     */
    private fun clearCookies() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

    /**
     * Multiple-window support together with automatic window opening routes a page's request for a
     * new window to onCreateWindow instead of replacing the current page.
     */
    private fun setupWebview(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.webViewClient = client
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                mWebViewPopUp = WebView(this@DepositActivity)
                mWebViewPopUp?.settings?.setSupportMultipleWindows(true)
                mWebViewPopUp?.settings?.javaScriptEnabled = true
                mWebViewPopUp?.settings?.javaScriptCanOpenWindowsAutomatically = true
                // Reusing this chrome client lets the popup open further windows through the same
                // onCreateWindow.
                mWebViewPopUp?.webChromeClient = this
                mWebViewPopUp?.webViewClient = object : WebViewClient() {
                    // Every address in the popup is sent to an external browser, and the popup
                    // never loads it itself, because this returns true on every path.
                    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.setPackage("com.android.chrome")
                        try {
                            this@DepositActivity.startActivity(intent)
                        } catch(ex: ActivityNotFoundException) {
                            // Chrome not available, so fall back to the default browser
                            try {
                                // Resolving a bare http address finds the default browser's
                                // package, which then receives the real url. If nothing resolves
                                // or the start fails, the exception is swallowed.
                                intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                                val resolveInfo = this@DepositActivity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                                val packageName = resolveInfo!!.activityInfo.packageName
                                intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.setPackage(packageName)
                                this@DepositActivity.startActivity(intent)
                            } catch (ex: Exception) {
                                System.out.print("Can't do anything at this point")
                            }
                        }
                        return true
                    }
                }
                mWebViewPopUp?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                (resultMsg!!.obj as WebView.WebViewTransport).webView = mWebViewPopUp
                // Setting the transport's webView and then sending the message hands the popup to
                // the page. Returning true reports that a window was created.
                resultMsg.sendToTarget()
                return true
            }

            // Removes the popup from the main WebView's children, then destroys it.
            override fun onCloseWindow(window: WebView?) {
                webView.removeView(mWebViewPopUp)
                mWebViewPopUp?.destroy()
            }
        }
    }
}
