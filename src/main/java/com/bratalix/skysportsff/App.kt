/*
 * Sets up app-wide services once per process. The authentication and connectivity managers go into
 * the companion, where activities read them. The push SDK then takes off, and each consent group's
 * SDKs start only if the consent SDK reports that group as given at launch. logMetaData is
 * independent of that start-up: it builds a form-encoded body on the calling thread and sends it
 * from a coroutine on the IO dispatcher.
 */
package com.bratalix.skysportsff

import android.app.Application
import android.net.Uri
import android.os.Build
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.bratalix.skysportsff.authentication.AuthenticationManager
import com.bratalix.skysportsff.authentication.EventsService
import com.bratalix.skysportsff.data.ConnectivityManager
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.urbanairship.UAirship
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class App : Application() {

    companion object {
        /**
         * lateinit: reading this before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var authenticationManager: AuthenticationManager
        /**
         * Nullable, so BaseActivity reaches it with a safe call and registers no network listener
         * while it is unset.
         */
        var connectivityManager: ConnectivityManager? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Both managers are assigned before any activity of the process can be created, so screens
        // find them ready in their own onCreate.
        authenticationManager = AuthenticationManager(this)
        connectivityManager = ConnectivityManager(this)
        UAirship.takeOff(this)

        // Only the SDK groups the user has already consented to start here.
        val consent = OTPublishersHeadlessSDK(this)
        // Consent is read only here, at start-up; a group not given now leaves its SDKs off until
        // the matching start method is called.
        if (consent.getConsentStatusForGroupId(ConsentCategories.EThirdPartyMarketingTargeting.raw) == ConsentStatus.EConsetGiven.raw) {
            startThirdPartyMarketingTargetingSdks()
        }
        if (consent.getConsentStatusForGroupId(ConsentCategories.EPerformance.raw) == ConsentStatus.EConsetGiven.raw) {
            startPerformanceSdks()
        }
    }

    fun startThirdPartyMarketingTargetingSdks() {
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this)
        AppsFlyerLib.getInstance().start(this)
    }

    /**
     * Custom events are recorded only once analytics is switched on here.
     */
    fun startPerformanceSdks() {
        UAirship.shared().analytics.isEnabled = true
    }

    /**
     * Posts the user and device to the events log off the main thread. A failure is only logged.
     */
    fun logMetaData(userId: String?, fullReg: Boolean?) {
        // Uri.Builder is used only for its query encoding, so the body reads like
        // userId=u1&fullReg=false&platform=android&... with reserved characters percent-encoded; a
        // null userId becomes an empty value, a null fullReg becomes false.
        val body = Uri.Builder()
            .appendQueryParameter("userId", userId ?: "")
            .appendQueryParameter("fullReg", (fullReg ?: false).toString())
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
            .appendQueryParameter("model", Build.MODEL)
            .appendQueryParameter("appVersion", packageManager.getPackageInfo(packageName, 0).versionName)
            .build().encodedQuery ?: ""
        // A fresh scope on each call, tied to no screen's lifecycle, so the send is not cancelled
        // when the caller goes away.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                EventsService.create().sendDeviceInfo(body)
            } catch (e: Exception) {
                Log.w("App", "Metadata log failed: ${e.message}")
            }
        }
    }
}
