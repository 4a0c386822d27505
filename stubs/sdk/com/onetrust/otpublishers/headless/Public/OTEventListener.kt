// Stand-in for the OneTrust consent SDK's UI event listener, which no reachable registry serves.
package com.onetrust.otpublishers.headless.Public

import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason

/**
 * Declares seventeen abstract consent-UI event callbacks, so any subclass must override each
 * banner, preference-center and vendor-list event.
 */
abstract class OTEventListener {
    abstract fun allSDKViewsDismissed(adControlCategory: String)
    abstract fun onBannerClickedAcceptAll()
    abstract fun onBannerClickedRejectAll()
    abstract fun onHideBanner()
    abstract fun onHidePreferenceCenter()
    abstract fun onHideVendorList()
    abstract fun onPreferenceCenterAcceptAll()
    abstract fun onPreferenceCenterConfirmChoices()
    abstract fun onPreferenceCenterPurposeConsentChanged(purposeId: String, consentStatus: Int)
    abstract fun onPreferenceCenterPurposeLegitimateInterestChanged(purposeId: String, legitInterest: Int)
    abstract fun onPreferenceCenterRejectAll()
    abstract fun onShowBanner(displayReason: OTUIDisplayReason)
    abstract fun onShowPreferenceCenter(displayReason: OTUIDisplayReason)
    abstract fun onShowVendorList()
    abstract fun onVendorConfirmChoices()
    abstract fun onVendorListVendorConsentChanged(vendorId: String, consentStatus: Int)
    abstract fun onVendorListVendorLegitimateInterestChanged(vendorId: String, legitInterest: Int)
}
