/*
 * Inflates the deposit layout with no parent and casts its root to FrameLayout, so that root must
 * be one; the web view and loading view come from WebPageBinding.
 */
package com.bratalix.skysportsff.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.bratalix.skysportsff.R

/**
 * View binding for activity_deposit.xml.
 */
class ActivityDepositBinding private constructor(rootView: FrameLayout) : WebPageBinding(rootView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityDepositBinding(inflater.inflate(R.layout.activity_deposit, null, false) as FrameLayout)
    }
}
