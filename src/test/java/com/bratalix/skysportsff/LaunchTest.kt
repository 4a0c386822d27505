/*
 * Tests the launch screen, LocationCheckActivity, up to the game. The first launch goes straight
 * on, and later launches need a location fix in an allowed country, with a toast and Retry
 * otherwise. The consent banner must be accepted before the game opens. DeviceGeocoder replaces
 * Geocoder through Robolectric shadows so each fix resolves to one chosen country and records the
 * thread it ran on. The last test calls ConsentHelper directly to see which URLs get consent
 * groups.
 */
package com.bratalix.skysportsff

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bratalix.skysportsff.activities.locationcheck.LocationCheckActivity
import com.bratalix.skysportsff.activities.main.MainActivity
import com.urbanairship.UAirship
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The device's geocoder, placing every fix in one country. */
@Implements(Geocoder::class)
class DeviceGeocoder {
    companion object {
        var countryCode = "GB"
        var askedOnMainThread = false
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        // Sticky: once any lookup runs on the main thread the flag stays true.
        askedOnMainThread = askedOnMainThread || Looper.getMainLooper().isCurrentThread
        // One address whatever the coordinates or maxResults, carrying the chosen country code.
        return listOf(Address(Locale.UK).apply { countryCode = DeviceGeocoder.countryCode })
    }
}

/**
 * Applies the geocoder shadow to every test in this class.
 */
@Config(shadows = [DeviceGeocoder::class])
class LaunchTest : StandInRun() {

    /**
     * setup() runs create, start and resume, so the screen has begun its checks when this returns.
     */
    private fun launch() = Robolectric.buildActivity(LocationCheckActivity::class.java).setup().get()

    private fun opensGame(screen: LocationCheckActivity) = await("the game screen") {
        // Reads started intents one at a time until the queue is empty (null ends the sequence) or
        // one targets MainActivity.
        generateSequence { shadowOf(screen).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name }
    }

    /** A device allowed to locate itself, with a fix in the given country. */
    private fun deviceAt(countryCode: String) {
        // Gives the screen a fix: fine-location permission, an enabled GPS provider and a
        // simulated location whose coordinates the shadow geocoder ignores.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.1 })
        DeviceGeocoder.countryCode = countryCode
    }

    /** The message and Retry are shown; once the device is in [countryCode], Retry goes on. */
    private fun retryAfter(screen: LocationCheckActivity, message: Int, countryCode: String) {
        // Checks the latest toast and that Retry is visible, then moves the device and taps Retry,
        // which must reach the game.
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.retryBtn).visibility)
        deviceAt(countryCode)
        screen.findViewById<Button>(R.id.retryBtn).performClick()
        opensGame(screen)
    }

    @Test
    fun firstLaunchShowsVersionFetchesStateAndOpensGame() {
        server.oneTrustDisabled = 1
        val screen = launch()
        // App name, version name, then version code in parentheses.
        assertEquals("Sky Sports FF 1.0.0 (1)", screen.findViewById<TextView>(R.id.versionLbl).text.toString())
        opensGame(screen)
        // The state request carries version and platform as query parameters.
        assertTrue(server.requests.any { it.startsWith("GET /state?version=1.0.0&platform=android ") })
        // isEnabled is what App.startPerformanceSdks sets, so the Performance group counted as
        // consented.
        assertTrue("performance SDKs started", UAirship.shared().analytics.isEnabled)
    }

    @Test
    fun laterLaunchLetsOnlyAllowedCountriesIn() {
        server.oneTrustDisabled = 1
        // With a launch recorded, the screen checks location before going on.
        App.authenticationManager.hasAppLaunchedBefore = true
        deviceAt("FR")
        // FR is refused with the not-available message; after the device moves to GB, Retry opens
        // the game.
        retryAfter(launch(), R.string.notavailableinyourlocation, "GB")
        // The geocoder lookup must have run off the main thread.
        assertFalse("geocoded on the main thread", DeviceGeocoder.askedOnMainThread)
    }

    @Test
    fun noFixShowsMessageAndRetryLocatesAgain() {
        // IE is an allowed country, so Retry reaches the game once a fix exists.
        App.authenticationManager.hasAppLaunchedBefore = true
        server.oneTrustDisabled = 1
        // Location permission not (yet) given: no fix.
        retryAfter(launch(), R.string.failedtoestablishyourcurrentlocation, "IE")
    }

    @Test
    fun consentBannerAcceptedGoesOnAndGameUrlCarriesGroups() {
        // Without oneTrustDisabled the consent banner comes first, and its positive button lets
        // the launch continue.
        val screen = launch()
        await("the consent banner") { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        opensGame(screen)

        val url = shadowOf(webView(game().get())).lastLoadedUrl
        // Accepted groups go on the game URL as one consentGroups parameter, with the commas
        // percent-encoded as %2C.
        assertEquals(NativeHandlerUrl + "?consentGroups=C0001%2CC0002%2CC0003%2CC0004", url)
    }

    @Test
    fun consentIsAddedOnlyOnceAndOnlyToTheAppsHosts() {
        // Writes a consent value into the preferences named after the consent SDK before
        // ConsentHelper is called.
        app.getSharedPreferences("OTPublishersHeadlessSDK", 0).edit().putInt("consent", 1).commit()
        val given = "https://fantasyfootball.skysports.com/?consentGroups=C0001"
        // A URL that already has consentGroups is returned unchanged and a host outside the app's
        // is left alone, while the sign-in host gets the groups.
        assertEquals(given, ConsentHelper.appendConsentStringToUrl(app, given))
        assertEquals("https://example.org/", ConsentHelper.appendConsentStringToUrl(app, "https://example.org/"))
        assertTrue(ConsentHelper.appendConsentStringToUrl(app, "https://auth.skybetservices.com/x").endsWith("consentGroups=C0001%2CC0002%2CC0003%2CC0004"))
    }

    private companion object {
        const val NativeHandlerUrl = "https://fantasyfootball.skysports.com/"
    }
}
