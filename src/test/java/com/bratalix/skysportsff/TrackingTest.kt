/*
 * Checks that a sign-in names the Airship contact after the profile's userId, tracks a login event
 * and posts user metadata to the identity service. It also checks that the page's Analytics
 * interface forwards events with their JSON properties. Both SDK groups are started by hand before
 * the game is built.
 */
package com.bratalix.skysportsff

import com.bratalix.skysportsff.webhandling.AnalyticsJSInterface
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TrackingTest : StandInRun() {

    @Test
    fun loginNamesContactTracksEventsAndLogsMetadata() {
        app.startThirdPartyMarketingTargetingSdks()
        app.startPerformanceSdks()
        val game = game().get()
        signIn(game)

        val airship = UAirship.shared()
        assertEquals("user-1", airship.contact.namedUserId)
        val login = airship.analytics.trackedEvents.single { it.eventName == "login" }
        assertEquals(mapOf("named_user" to "user-1"), login.properties)
        await("the metadata log") {
            server.requests.any { it.startsWith("POST /secure/identity/app/log-events userId=user-1&fullReg=true&platform=android&") }
        }

        val analytics = shadowOf(webView(game)).getJavascriptInterface("Analytics") as AnalyticsJSInterface
        analytics.trackEvent("team_saved", "{\"team\":\"Rovers\",\"players\":11}")
        val saved = airship.analytics.trackedEvents.last()
        assertEquals("team_saved", saved.eventName)
        // The numeric 11 arrives as the string "11", so property values are compared as strings.
        assertEquals(mapOf("team" to "Rovers", "players" to "11"), saved.properties)
    }
}
