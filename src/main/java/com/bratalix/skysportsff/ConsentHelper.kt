/*
 * Adds the user's consented category IDs to URLs for two specific hosts. getConsentString asks the
 * consent SDK about each category in ConsentCategories and joins the granted ones.
 * appendConsentStringToUrl then adds that list as a consentGroups query parameter.
 */
package com.bratalix.skysportsff

import android.content.Context
import android.net.Uri

import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK

object ConsentHelper {
    private fun getConsentString(context: Context): String {
        val ret = StringBuilder()
        ConsentCategories.values().forEach {
            // Only a status equal to EConsetGiven's raw value of 1 counts. Not given (0) and
            // unavailable (-1) are both skipped.
            if (OTPublishersHeadlessSDK(context).getConsentStatusForGroupId(it.raw) == ConsentStatus.EConsetGiven.raw) {
                // The result is comma-separated with no trailing comma. For example, if C0001 and
                // C0003 are granted, the result is "C0001,C0003".
                ret.append(if (ret.isNotEmpty()) "," + it.raw  else it.raw)
            }
        }
        return ret.toString()
    }

    fun appendConsentStringToUrl(context: Context, url: String): String {
        var finalUrl = url
        // The ignoreCase argument is false, so the prefix match is case-sensitive. URLs for any
        // other host come back unchanged.
        if (finalUrl.startsWith("https://fantasyfootball.skysports.com/", false) || finalUrl.startsWith("https://auth.skybetservices.com/", false)) {
            val consentGroups = Uri.parse(finalUrl).getQueryParameter("consentGroups")
            // An existing non-empty consentGroups value is kept as it is and is never replaced.
            if (consentGroups.isNullOrEmpty()) {
                val consentGroupString = getConsentString(context)
                // An empty string means no category was granted, so the URL gets no parameter.
                if (!consentGroupString.isNullOrEmpty()) {
                    finalUrl = Uri.parse(finalUrl).buildUpon().appendQueryParameter("consentGroups", consentGroupString).build().toString()
                }
            }
        }
        return finalUrl
    }
}
