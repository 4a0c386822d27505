/*
 * Holds the location-check screen's version label, progress bar and Retry button, each looked up
 * once by id while the binding is built. inflate passes no parent and casts the root to
 * LinearLayout, so another root type throws ClassCastException.
 */
package com.bratalix.skysportsff.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.bratalix.skysportsff.R

/**
 * View binding for activity_location_check.xml.
 */
class ActivityLocationCheckBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    /**
     * The fields are non-null, so a layout lacking one of these ids fails with a
     * NullPointerException while the binding is built.
     */
    @JvmField val versionLbl: TextView = rootView.findViewById(R.id.versionLbl)
    @JvmField val progressBar: ProgressBar = rootView.findViewById(R.id.progressBar)
    @JvmField val retryBtn: Button = rootView.findViewById(R.id.retryBtn)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityLocationCheckBinding(inflater.inflate(R.layout.activity_location_check, null, false) as LinearLayout)
    }
}
