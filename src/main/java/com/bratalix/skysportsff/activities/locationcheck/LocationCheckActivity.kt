/*
 * Lets the app start only from allowed countries and after a consent step, then opens the main
 * screen. On resume, a launch that has run before gets the location through Locus and turns it
 * into a country code with the geocoder. Only a code in the build's allowed list leads on to
 * fetching the app state; a first launch fetches the app state straight away. The view model's
 * app-state result then either starts marketing and performance SDKs directly or runs the OneTrust
 * consent flow. Each path ends in moveToGame or a visible Retry button, and
 * checkLocationNextResume is the one flag carried from one resume to the next.
 */
package com.bratalix.skysportsff.activities.locationcheck

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.activity.viewModels
import com.birjuvachhani.locus.Locus
import com.bratalix.skysportsff.App
import com.bratalix.skysportsff.BuildConfig
import com.bratalix.skysportsff.R
import com.bratalix.skysportsff.activities.BaseActivity
import com.bratalix.skysportsff.activities.main.MainActivity
import com.bratalix.skysportsff.data.AppState
import com.bratalix.skysportsff.data.DataResponse
import com.bratalix.skysportsff.databinding.ActivityLocationCheckBinding
import com.bratalix.skysportsff.webviewAvailable
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTEventListener
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.Locale

class LocationCheckActivity: BaseActivity() {

    /**
     * While true, each resume of a launch that has run before starts a location lookup. It is set
     * false only when Locus reports an error, and nothing sets it back, so later resumes just show
     * Retry.
     */
    private var checkLocationNextResume = true
    private val model: LocationCheckViewModel by viewModels()
    private lateinit var binding: ActivityLocationCheckBinding
    /**
     * Filled in onCreate. contains is case-sensitive and the geocoder code is lowercased first, so
     * an entry matches only if it is written in lowercase.
     */
    private lateinit var appLocations: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocationCheckBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // An error result is treated like a success, and handleAppState gets whatever data came
        // with it. Any other status does nothing, leaving the progress bar or Retry as they were.
        model.appState.observe(this) { appState ->
            when (appState.status) {
                DataResponse.Status.ESuccess -> {
                    handleAppState(appState.data)
                }
                DataResponse.Status.EError -> {
                    handleAppState(appState.data)
                }
                else -> {}
            }
        }
        binding.versionLbl.text = getAppVersion(this)
        appLocations = BuildConfig.APP_LOCATIONS
    }

    override fun onResume() {
        super.onResume()

        // A first launch skips the country check entirely and goes straight to the app-state
        // request.
        if (App.authenticationManager.hasAppLaunchedBefore) {
            if (checkLocationNextResume) {
                getCurrentLocation()
            } else {
                updateUi(true)
            }
        } else {
            getAppState()
        }
    }

    override fun onPause() {
        super.onPause()

        // Location updates stop while the screen is not in front. The next onResume decides
        // afresh, from the flag, whether to ask again.
        Locus.stopLocationUpdates()
    }

    private fun getAppState() {
        lifecycleScope.launch {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            // The answer is not returned here; it arrives through the appState observer registered
            // in onCreate.
            model.getAppState(pInfo.versionName)
        }
    }

    private fun handleAppState(appState: AppState?) {
        if (appState != null) {
            // A value of 1 means consent handling via OneTrust is switched off
            if (appState.oneTrustDisabled == 1) {
                val app: App? = application as? App
                app?.startThirdPartyMarketingTargetingSdks()
                app?.startPerformanceSdks()
                moveToGame()
            } else {
                runConsentCheck()
            }
        } else {
            // Null data skips both the SDK start and the consent step and goes straight on.
            moveToGame()
        }
    }

    private fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Prints the fixed label followed by the version name and, in brackets, the version
            // code; name 1.2.0 with code 45 ends in "1.2.0 (45)". If the package lookup fails, the
            // label is empty.
            String.format(
                Locale.getDefault(),
                "Sky Sports FF %s (%d)",
                packageInfo.versionName,
                packageInfo.versionCode
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    private fun getCurrentLocation() {
        // The progress bar shows and Retry hides until Locus answers.
        updateUi(false)
        Locus.getCurrentLocation(this) { result ->
            result.location?.let { checkLocation(it) }
            result.error?.let {
                checkLocationNextResume = false
                updateUi(true)
                Toast.makeText(this, getString(R.string.failedtoestablishyourcurrentlocation), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Returns the launched Job, which the caller ignores.
     */
    private fun checkLocation(location: Location) = lifecycleScope.launch {
        var correctLocation = false
        try {
            // The geocoder may ask a server, so it runs off the main thread.
            val addresses = withContext(Dispatchers.IO) {
                Geocoder(this@LocationCheckActivity, Locale.getDefault())
                    .getFromLocation(location.latitude, location.longitude, 1)
            }

            // Only the first address is asked for and used. Its country code is lowercased before
            // the lookup, so "GB" is searched as "gb".
            addresses?.firstOrNull()?.let { address ->
                address.countryCode?.let { countryCode ->
                    correctLocation = appLocations.contains(countryCode.lowercase())
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Runs on success and on IOException alike. No address, no country code or a geocoder
            // failure all count as a wrong location and leave Retry visible; a screen closed
            // meanwhile shows nothing.
            if (correctLocation) {
                // The progress bar stays visible here, because getAppState does not touch the UI
                // and the next step comes from the observer.
                getAppState()
            } else if (isActive) {
                Toast.makeText(this@LocationCheckActivity, getString(R.string.notavailableinyourlocation), Toast.LENGTH_LONG).show()
                updateUi(true)
            }
        }
    }

    private fun moveToGame() {
        // Without a usable WebView, the screen stays and shows Retry. Pressing Retry repeats the
        // whole location check.
        if (webviewAvailable()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            updateUi(true)
            Toast.makeText(this, R.string.system_webview_required, Toast.LENGTH_LONG).show()
        }
    }

    private fun updateUi(showRetry: Boolean) {
        if (showRetry) {
            binding.progressBar.visibility = View.INVISIBLE
            binding.retryBtn.visibility = View.VISIBLE
        } else {
            binding.progressBar.visibility = View.VISIBLE
            binding.retryBtn.visibility = View.INVISIBLE
        }
    }

    /**
     * Public and taking a View so it can serve as a click handler. It looks up the location again
     * whatever checkLocationNextResume holds.
     */
    @Suppress("UNUSED_PARAMETER")
    fun checkLocationPressed(view: View) {
        getCurrentLocation()
    }

    private fun runConsentCheck() {
        val sdk = OTPublishersHeadlessSDK(this)
        // The arguments are the CDN domain, the app id, the language "en" and no extra parameters.
        // Only the callback below decides what happens next.
        sdk.startSDK(
            "cdn-ukwest.onetrust.com",
            "ONETRUST_APP_ID_PLACEHOLDER",
            "en",
            null,
            object : OTCallback {
                override fun onSuccess(otSuccessResponse: OTResponse) {
                    val sdk = OTPublishersHeadlessSDK(this@LocationCheckActivity)
                    // When no banner is due, the game opens at once. Unlike the path where
                    // OneTrust is switched off, no SDKs are started here.
                    if (sdk.shouldShowBanner()) {
                        sdk.addEventListener(object : OTEventListener() {
                            override fun allSDKViewsDismissed(adControlCategory: String) {
                                // Re-runs this screen's resume logic once every consent view is
                                // gone. That repeats the location or app-state steps, and then
                                // this consent check.
                                this@LocationCheckActivity.onResume()
                            }

                            // The remaining listener callbacks are empty, so only full dismissal
                            // moves the flow on.
                            override fun onBannerClickedAcceptAll() {}

                            override fun onBannerClickedRejectAll() {}

                            override fun onHideBanner() {}

                            override fun onHidePreferenceCenter() {}

                            override fun onHideVendorList() {}

                            override fun onPreferenceCenterAcceptAll() {}

                            override fun onPreferenceCenterConfirmChoices() {}

                            override fun onPreferenceCenterPurposeConsentChanged(purposeId: String, consentStatus: Int) {}

                            override fun onPreferenceCenterPurposeLegitimateInterestChanged(purposeId: String, legitInterest: Int) {}

                            override fun onPreferenceCenterRejectAll() {}

                            override fun onShowBanner(displayReason: OTUIDisplayReason) {}

                            override fun onShowPreferenceCenter(displayReason: OTUIDisplayReason) {}

                            override fun onShowVendorList() {}

                            override fun onVendorConfirmChoices() {}

                            override fun onVendorListVendorConsentChanged(vendorId: String, consentStatus: Int) {}

                            override fun onVendorListVendorLegitimateInterestChanged(vendorId: String, legitInterest: Int) {}
                        })
                        sdk.showBannerUI(this@LocationCheckActivity)
                    } else {
                        moveToGame()
                    }
                }

                // If the SDK fails to start, the game still opens and no SDKs are started.
                override fun onFailure(otErrorResponse: OTResponse) {
                    moveToGame()
                }
            }
        )
    }
}
