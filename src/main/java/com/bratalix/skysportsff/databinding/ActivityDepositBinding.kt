package com.bratalix.skysportsff.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.bratalix.skysportsff.R

/**
 * View binding for activity_deposit.xml.
 */
class ActivityDepositBinding private constructor(private val rootView: FrameLayout) : ViewBinding {
    @JvmField val webView: WebView = rootView.findViewById(R.id.webView)
    @JvmField val loadingview: FrameLayout = rootView.findViewById(R.id.loadingview)

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityDepositBinding(inflater.inflate(R.layout.activity_deposit, null, false) as FrameLayout)
    }
}
