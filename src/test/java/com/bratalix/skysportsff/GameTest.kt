/*
 * Tests the game screen, MainActivity, under Robolectric on the shared test base. The checks cover
 * the start URL, user agent and analytics bridge, link routing, back handling, pop-up windows,
 * network loss and return, and the share calls the page can make. Each test builds the activity
 * with game(), drives its web view client or the page bridge from page(game), and then checks the
 * intents started or the views changed.
 */
package com.bratalix.skysportsff

import android.content.Intent
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.bratalix.skysportsff.activities.main.PopupWebViewClient
import com.bratalix.skysportsff.webhandling.NativeHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GameTest : StandInRun() {

    @Test
    fun gameScreenLoadsGameWithBridgesAndRoutesLinks() {
        val game = game().get()
        network()
        val web = webView(game)
        // The first load is exactly the base game URL, so nothing is appended to it in this setup.
        assertEquals(NativeHandler.defaultUrl, shadowOf(web).lastLoadedUrl)
        // The user agent is replaced, not extended: only app name, version and platform remain.
        assertEquals("SkySportsFF/1.0.0 Android", web.settings.userAgentString)
        assertNotNull(shadowOf(web).getJavascriptInterface("Analytics"))
        page(game)

        // A game page returns false so the web view loads it; an outside link returns true and
        // starts an ACTION_VIEW intent whose session extra marks it as a custom tab.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, NativeHandler.defaultUrl + "leagues"))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, "https://www.example.org/news"))
        val tab = nextStarted(game)
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://www.example.org/news", tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        // A mailto link starts a chooser wrapping ACTION_SENDTO, as NativeHandler.handleUrl builds
        // it.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, "mailto:help@example.org"))
        val chooser = nextStarted(game)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SENDTO, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.action)

        // The first key only hides the loading view; back then goes through the web history.
        shadowOf(web).setCanGoBack(true)
        game.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, game.findViewById<View>(R.id.loadingview).visibility)
        // The second back press is consumed (true) and becomes exactly one goBack on the web view
        // instead of closing the screen.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun windowOpenGetsPopupThatLoadsGamePages() {
        val game = game().get()
        val web = webView(game)
        // openWindow acts as the page calling window.open; the activity keeps the new view in
        // mWebViewPopUp and nests it inside the main web view.
        val popup = openWindow(web)
        assertEquals(game.mWebViewPopUp, popup)
        assertTrue(popup.webViewClient is PopupWebViewClient)
        // The pop-up's own client also lets game pages load in place.
        assertFalse(popup.webViewClient.shouldOverrideUrlLoading(popup, NativeHandler.defaultUrl + "rules"))
        assertEquals(web, popup.parent)
    }

    @Test
    fun losingLastNetworkShowsNoNetworkAndRegainingHidesIt() {
        val controller = game()
        val game = controller.get()
        val noNetwork = game.findViewById<View>(R.id.noNetwork)
        // Two networks are reported, so losing one still leaves the device online.
        val wifi = network(1)
        val mobile = network(2)
        await("network shown") { noNetwork.visibility == View.GONE }
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.networkCallbacks.forEach { it.onLost(wifi) }
        // Idling the main looper runs any update already posted, so a wrong show would be visible
        // by now.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.GONE, noNetwork.visibility)
        // Losing the last network shows the label; any new network then hides it again.
        cm.networkCallbacks.forEach { it.onLost(mobile) }
        await("no network shown") { noNetwork.visibility == View.VISIBLE }
        network()
        await("network shown again") { noNetwork.visibility == View.GONE }

        // Network 1 goes while the app is in the background; back in front, only what is reported counts.
        controller.pause().stop()
        controller.start().resume()
        // After resuming, only network 3 is reported, so losing it leaves none and the label
        // shows.
        val other = network(3)
        cm.networkCallbacks.forEach { it.onLost(other) }
        await("no network shown after the background") { noNetwork.visibility == View.VISIBLE }
    }

    /**
     * Takes the next started intent, checks it is a chooser and returns the share intent inside
     * it; the !! fails the test if the chooser wraps none.
     */
    private fun shared(game: com.bratalix.skysportsff.activities.main.MainActivity): Intent {
        val chooser = nextStarted(game)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun sharesLeaguePinLeaderboardPositionAndArticle() {
        val game = game().get()
        // A pin with a competition id shares a join link carrying both; the position may be
        // missing.
        page(game).share("ABC", null, "7")
        val pin = shared(game)
        assertTrue(pin.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/leagues/join?pin=ABC&compId=7"))
        assertEquals(app.getString(R.string.sharing_title), pin.getStringExtra(Intent.EXTRA_TITLE))

        // With no pin, position 3 shares leaderboard text and title; "undefined" as competition id
        // arrives as null.
        page(game).share(null, "3", "undefined")
        val rank = shared(game)
        assertEquals("Leaderboard position 3", rank.getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(rank.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("I reached position 3 on the leaderboard!"))

        // An empty pin and no position fall back to the plain share link.
        page(game).share("", null, null)
        assertEquals(app.getString(R.string.sharelink), shared(game).getStringExtra(Intent.EXTRA_TEXT))

        // An article shares its URL as the text.
        page(game).shareArticle("Transfer news", "https://fantasyfootball.skysports.com/news/1")
        assertEquals("https://fantasyfootball.skysports.com/news/1", shared(game).getStringExtra(Intent.EXTRA_TEXT))
    }
}
