/*
 * Hosts an upgrade web page in a WebView and leaves the screen when navigation reaches one of its
 * exit addresses. onCreate configures the view, clears cache, history and cookies, and then loads
 * the page through loadUrlWithConsent. The shared client drives the loading overlay and the exit
 * checks. Popups that the page requests never show content: each navigation that reaches their
 * client is handed to an external app. Back presses first hide the overlay, then walk the web
 * history, and only then leave the screen.
 */
package com.bratalix.skysportsff.activities.upgrade

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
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
import com.bratalix.skysportsff.databinding.ActivityUpgradeBinding
import com.bratalix.skysportsff.loadUrlWithConsent

class UpgradeActivity : BaseActivity() {

    private lateinit var binding: ActivityUpgradeBinding

    /**
     * Only the latest popup is held. This file never attaches it to a layout, and onDestroy
     * destroys just this one.
     */
    private var mWebViewPopUp: WebView? = null

    private val upgradeUrl = "https://auth.accounts.example/account/upgrade?client_id=YOUR_CLIENT_ID"

    private val client = object : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showLoading()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Reads the main view's progress, so a finished callback below 100 keeps the overlay
            // visible until a later callback reports full progress.
            if (binding.webView.progress == 100) {
                hideLoading()
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // A null request falls through to the default handling.
            request ?: return super.shouldOverrideUrlLoading(view, request as WebResourceRequest?)

            // Conditions are tested in order against the whole URL. Both redirect cases need an
            // exact string match, query included, and the logout case matches any URL with that
            // prefix. Returning true means the matched page is never loaded.
            return when {
                request.url.toString()
                    .equals("https://auth.accounts.example/account/redirect?client_id=YOUR_CLIENT_ID") -> {
                    finish()
                    true
                }
                request.url.toString()
                    .startsWith("https://www.bookmaker.example/secure/identity/logout") -> {
                    // This is the only exit that reports RESULT_OK. The other two finish with the
                    // default canceled result.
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
                    // The default handling returns false, so the main view goes on to load the
                    // URL.
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpgradeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val webView = binding.webView
        webView.setupWebview()
        // Cleared before the first load so the upgrade page opens without cached content or
        // cookies from an earlier session.
        webView.clearCache(true)
        webView.clearHistory()

        clearCookies()
        webView.loadUrlWithConsent(this, upgradeUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun WebView.setupWebview() {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        // Together with the next setting, this routes script-opened windows to onCreateWindow
        // below.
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
                // A fresh popup replaces the field on every request, and it reuses this chrome
                // client so that its close requests arrive at onCloseWindow.
                mWebViewPopUp = WebView(this@UpgradeActivity)
                mWebViewPopUp?.settings?.setSupportMultipleWindows(true)
                mWebViewPopUp?.settings?.javaScriptEnabled = true
                mWebViewPopUp?.settings?.javaScriptCanOpenWindowsAutomatically = true
                mWebViewPopUp?.webChromeClient = this
                mWebViewPopUp?.webViewClient = object : WebViewClient() {
                    // Every URL routed here ends in an external launch and returns true, so the
                    // popup itself never loads a page. The attempts run in order: the pinned
                    // browser package, then the package resolved for a bare http address, then a
                    // chooser.
                    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                        // Open the link in Chrome, falling back to the default browser
                        val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Pinning the package makes startActivity throw ActivityNotFoundException
                        // when that app is absent, which leads to the fallback.
                        openIntent.setPackage("com.android.chrome")

                        try {
                            startActivity(openIntent)
                        }
                        catch (ex: ActivityNotFoundException) {
                            try {
                                val intent =
                                    Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                                val resolveInfo: ResolveInfo? =
                                    packageManager.resolveActivity(
                                        intent,
                                        PackageManager.MATCH_DEFAULT_ONLY
                                    )
                                // With no default browser this is the system's chooser, or null
                                // when nothing handles web links; the catch below then lets the
                                // user choose.
                                val currentPackageName: String? =
                                    resolveInfo!!.activityInfo.packageName

                                // The link goes to the resolved package. If that package cannot
                                // show it, startActivity throws and the catch below opens the
                                // chooser.
                                val linkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                linkIntent.setPackage(currentPackageName)
                                startActivity(linkIntent)
                            } catch (e: Exception) {
                                print("No default browser, the user chooses one")
                                // setPackage(null) clears the pin on openIntent itself and returns
                                // it, so the chooser lists every app that can view the URL. A null
                                // title leaves the chooser's default title.
                                startActivity(Intent.createChooser(openIntent.setPackage(null), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                        return true
                    }
                }
                mWebViewPopUp?.layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                // The message carries a WebViewTransport. Setting the popup on it and sending the
                // message gives the engine the new window, and returning true reports that one was
                // created.
                val transport = resultMsg!!.obj as WebView.WebViewTransport
                transport.webView = mWebViewPopUp
                resultMsg.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView?) {
                // removeView resolves to the main WebView. The popup is never added to it in this
                // file, so in practice only destroy takes effect.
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
        // Only an explicit false from the manager skips the handling below; a null manager counts
        // as connected. When there is no network, the default handling applies, so back closes the
        // screen.
        if (App.connectivityManager?.hasValidNetworks() == false) {
            return super.onKeyDown(keyCode, event)
        }
        // While the overlay is visible, any key press only hides it and is consumed.
        if (binding.loadingview.visibility == View.VISIBLE) {
            hideLoading()
            return true
        }
        // Back steps through web history before it is allowed to close the screen.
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
        // removeAllCookies clears asynchronously with no callback, and flush then persists the
        // cookie store.
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        android.webkit.CookieManager.getInstance().flush()
    }
}
