/*
 * Inflates the game layout with no parent, expecting a FrameLayout root, and adds the no-network
 * label to the shared web-page views.
 */
package com.bratalix.skysportsff.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.bratalix.skysportsff.R

/**
 * View binding for activity_main.xml.
 */
class ActivityMainBinding private constructor(rootView: FrameLayout) : WebPageBinding(rootView) {
    /**
     * Looked up in the constructor; GameTest toggles its visibility through network loss and
     * return.
     */
    @JvmField val noNetwork: TextView = rootView.findViewById(R.id.noNetwork)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
