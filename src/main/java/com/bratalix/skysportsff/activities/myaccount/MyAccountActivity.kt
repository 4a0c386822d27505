/*
 * Hosts an account web page in a WebView and closes the screen when the page navigates to one of
 * its exit addresses. onCreate configures the view through setupWebview, clears cache, history and
 * cookies, and then loads the account address through loadUrlWithConsent. The shared client shows
 * and hides the loading overlay for each page and checks each navigation against the exit
 * addresses. The chrome client builds a popup WebView for each window the page opens and attaches
 * it over the main page. onKeyDown uses the back key first to hide the overlay, then to step back
 * through the web history.
 */
package com.bratalix.skysportsff.activities.myaccount

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bratalix.skysportsff.App
import com.bratalix.skysportsff.activities.BaseActivity
import com.bratalix.skysportsff.databinding.ActivityMyAccountBinding
import com.bratalix.skysportsff.loadUrlWithConsent

class MyAccountActivity : BaseActivity() {

    private lateinit var binding: ActivityMyAccountBinding

    /**
     * Holds only the most recently created popup, so onDestroy releases just that one.
     */
    private var mWebViewPopUp: WebView? = null

    private val myAccountUrl = "https://auth.accounts.example/account?client_id=YOUR_CLIENT_ID&redirect_uri=com.example.fantasyfootball.app://oauth/partner"

    private val client = object : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showLoading()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Checks the main view's progress whichever view fired, so a finished callback below
            // 100 leaves the overlay showing until a later one reaches full progress.
            if (binding.webView.progress == 100) {
                hideLoading()
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // A null request goes straight to the default handling.
            request ?: return super.shouldOverrideUrlLoading(view, request as WebResourceRequest?)

            // Cases are tried in order on the full URL string. Both redirect cases need an exact
            // match, query included, while the logout case matches by prefix. Returning true stops
            // the WebView from loading the matched page.
            return when {
                request.url.toString()
                    .equals("https://auth.accounts.example/account/redirect?client_id=YOUR_CLIENT_ID") -> {
                    finish()
                    true
                }
                request.url.toString()
                    .startsWith("https://www.bookmaker.example/secure/identity/logout") -> {
                    // Only this exit sets RESULT_OK, so the caller can tell a logout from the
                    // other exits, which keep the default canceled result.
                    setResult(Activity.RESULT_OK, null)
                    finish()
                    true
                }
                request.url.toString().equals("https://auth.accounts.example/account/redirect?client_id=account") -> {
                    finish()
                    true
                }
                else -> {
                    print(request.url)
                    // The default handling returns false, so the main view loads the URL itself.
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val webView = binding.webView
        webView.setupWebview()
        // These are cleared before the first load so the page starts without cached content or
        // cookies from an earlier session.
        webView.clearCache(true)
        webView.clearHistory()

        clearCookies()
        webView.loadUrlWithConsent(this, myAccountUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun WebView.setupWebview() {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        // Together with the next setting, this makes the engine call onCreateWindow for windows
        // that scripts open, instead of loading them in place.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        webViewClient = client
        webChromeClient = object : WebChromeClient() {

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Each request replaces the field with a new popup, which shares this chrome
                // client so that its own window and close requests come back here.
                mWebViewPopUp = WebView(this@MyAccountActivity)
                mWebViewPopUp?.settings?.setSupportMultipleWindows(true)
                mWebViewPopUp?.settings?.javaScriptEnabled = true
                mWebViewPopUp?.settings?.javaScriptCanOpenWindowsAutomatically = true
                mWebViewPopUp?.webChromeClient = this
                mWebViewPopUp?.webViewClient = object : WebViewClient() {
                    // Only the three listed pages open through an ACTION_VIEW intent. Any other URL
                    // is loaded by the popup itself, shown over the account page.
                    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                        // These pages open outside the app
                        when (url) {
                            "https://support.bookmaker.example/app/answers/detail/a_id/40/c/29",
                            "https://fantasyfootball.partner.example/privacy",
                            "https://fantasyfootball.partner.example/contact" -> {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                                return true
                            }
                        }
                        // addView resolves to the main WebView that receives setupWebview, so the
                        // popup becomes its full-size child on its first navigation only.
                        if (webView.parent == null) addView(webView)
                        return false
                    }
                }
                mWebViewPopUp?.layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                // The message carries a WebViewTransport; setting the popup on it and sending the
                // message hands the new window to the engine, and returning true reports that a
                // window was created.
                val transport = resultMsg!!.obj as WebView.WebViewTransport
                transport.webView = mWebViewPopUp
                resultMsg.sendToTarget()
                return true
            }

            // Also acts on the main WebView, detaching the popup before it is destroyed.
            override fun onCloseWindow(window: WebView?) {
                removeView(window)
                window?.destroy()
            }
        }
    }

    override fun onDestroy() {
        mWebViewPopUp?.destroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only an explicit false skips the checks below; a null manager falls through. When there
        // is no network, keys get the default handling, so back leaves the screen.
        if (App.connectivityManager?.hasValidNetworks() == false) {
            return super.onKeyDown(keyCode, event)
        }
        // While the overlay is showing, any key, not just back, only hides the overlay and is
        // consumed.
        if (binding.loadingview.visibility == View.VISIBLE) {
            hideLoading()
            return true
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && binding.webView.canGoBack()) {
            binding.webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showLoading() = binding.loadingview.run {
        visibility = View.VISIBLE
    }

    private fun hideLoading() = binding.loadingview.run {
        visibility = View.GONE
    }

    private fun clearCookies() {
        // removeAllCookies runs asynchronously with no callback here, and flush writes the cookie
        // store to persistent storage.
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        android.webkit.CookieManager.getInstance().flush()
    }
}
