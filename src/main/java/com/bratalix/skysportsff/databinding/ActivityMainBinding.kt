package com.bratalix.skysportsff.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.bratalix.skysportsff.R

/**
 * View binding for activity_main.xml.
 */
class ActivityMainBinding private constructor(private val rootView: FrameLayout) : ViewBinding {
    @JvmField val webView: WebView = rootView.findViewById(R.id.webView)
    @JvmField val loadingview: FrameLayout = rootView.findViewById(R.id.loadingview)
    @JvmField val noNetwork: TextView = rootView.findViewById(R.id.noNetwork)

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
