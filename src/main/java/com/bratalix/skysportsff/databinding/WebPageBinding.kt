/*
 * Looks up the web view and loading overlay once, in the constructor, for every subclass; each
 * such layout needs both ids and a FrameLayout root.
 */
package com.bratalix.skysportsff.databinding

import android.webkit.WebView
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.bratalix.skysportsff.R

/**
 * The views every web-page layout has: the web view and the loading view over it.
 */
abstract class WebPageBinding(private val rootView: FrameLayout) : ViewBinding {
    @JvmField val webView: WebView = rootView.findViewById(R.id.webView)
    @JvmField val loadingview: FrameLayout = rootView.findViewById(R.id.loadingview)

    override fun getRoot(): FrameLayout = rootView
}
