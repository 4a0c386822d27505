// Stand-in for the OneTrust consent SDK (com.onetrust), which no reachable registry serves and
// whose server can't be reached. It keeps the user's choice from its banner (accept all or
// reject all) in the app's SharedPreferences and answers consent questions from it.
package com.onetrust.otpublishers.headless.Public

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import androidx.core.content.edit
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.onetrust.otpublishers.headless.Public.Response.OTResponse

class OTPublishersHeadlessSDK(context: Context) {
    /**
     * Holds one choice for all groups, which is why getConsentStatusForGroupId ignores its
     * groupId, unlike OneTrust, which answers per category.
     */
    private val store = context.getSharedPreferences("OTPublishersHeadlessSDK", Context.MODE_PRIVATE)
    private val listeners = mutableListOf<OTEventListener>()

    /**
     * 1 when given, 0 when refused, -1 before the user has chosen.
     */
    fun getConsentStatusForGroupId(groupId: String): Int = store.getInt(kConsent, -1)

    /**
     * Only checks that both ids are present; the real SDK downloads the domain's consent data
     * before calling back.
     */
    fun startSDK(domainIdentifier: String?, domainId: String?, languageCode: String?, params: Any?, callback: OTCallback) {
        if (domainIdentifier.isNullOrEmpty() || domainId.isNullOrEmpty()) {
            callback.onFailure(OTResponse("OneTrust", 101, "Domain and app id are required"))
        } else {
            callback.onSuccess(OTResponse("OneTrust", 200, "Consent data ready for $domainId ($languageCode)"))
        }
    }

    fun shouldShowBanner(): Boolean = !store.contains(kConsent)

    fun addEventListener(listener: OTEventListener) {
        listeners.add(listener)
    }

    fun showBannerUI(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Your privacy choices")
            .setMessage("We use cookies and similar technologies for performance, functionality and marketing.")
            .setCancelable(false)
            .setPositiveButton("Accept all") { _, _ -> saveChoice(true) }
            .setNegativeButton("Reject all") { _, _ -> saveChoice(false) }
            .show()
        listeners.forEach { it.onShowBanner(OTUIDisplayReason(0, "Consent required")) }
    }

    private fun saveChoice(accepted: Boolean) {
        store.edit(commit = true) { putInt(kConsent, if (accepted) 1 else 0) }
        listeners.toList().forEach {
            if (accepted) it.onBannerClickedAcceptAll() else it.onBannerClickedRejectAll()
            it.onHideBanner()
            it.allSDKViewsDismissed("")
        }
    }

    private companion object {
        const val kConsent = "consent"
    }
}
