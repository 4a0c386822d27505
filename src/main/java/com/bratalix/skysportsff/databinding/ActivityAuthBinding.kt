/*
 * Inflates the sign-in layout with no parent and casts its root to FrameLayout, so that root must
 * be a FrameLayout; the web view and loading view come from WebPageBinding.
 */
package com.bratalix.skysportsff.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.bratalix.skysportsff.R

/**
 * View binding for activity_auth.xml.
 */
class ActivityAuthBinding private constructor(rootView: FrameLayout) : WebPageBinding(rootView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityAuthBinding(inflater.inflate(R.layout.activity_auth, null, false) as FrameLayout)
    }
}
