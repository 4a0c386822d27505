/*
 * Exercises the screens the game opens from its page (my account, deposit and upgrade) and the
 * cross-sell link, with StandInServer answering the app's calls. Robolectric only records each
 * activity start, so opened() checks the recorded intent and builds the activity itself. Each test
 * then feeds URLs to that screen's web view client to see which it keeps, hands off or closes on.
 * Results go back to the game through receiveResult, and await polls until the page sees the
 * outcome.
 */
package com.bratalix.skysportsff

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bratalix.skysportsff.activities.deposit.DepositActivity
import com.bratalix.skysportsff.activities.main.MainActivity
import com.bratalix.skysportsff.activities.myaccount.MyAccountActivity
import com.bratalix.skysportsff.activities.upgrade.UpgradeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ScreensTest : StandInRun() {

    /**
     * Builds a main-frame GET with a user gesture, so shouldOverrideUrlLoading runs through its
     * WebResourceRequest overload, as it would for a tapped top-level link.
     */
    private fun navigation(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The screen the game started for a result, opened as Android would, with a stale cookie. */
    private fun <T : Activity> opened(game: MainActivity, type: Class<T>, requestCode: Int?): Pair<Intent, T> {
        // A null requestCode means a plain startActivity, read with nextStarted; otherwise the
        // recorded for-result start must carry that code, for example 989 for my account.
        val intent = if (requestCode == null) nextStarted(game) else shadowOf(game).nextStartedActivityForResult.also {
            assertEquals(requestCode, it.requestCode)
        }.intent
        assertEquals(type.name, intent.component?.className)
        // The cookie is set after the intent is read and before the screen is built, so
        // noCookies() afterwards shows that the screen's own setup cleared the sign-in host's
        // cookies.
        CookieManager.getInstance().setCookie("https://auth.accounts.example/", "session=old")
        return intent to Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun noCookies() = assertNull(CookieManager.getInstance().getCookie("https://auth.accounts.example/"))

    @Test
    fun myAccountLogoutReturnsSignedOutAndRedirectOnlyCloses() {
        val game = game().get()
        signIn(game)
        page(game).myAccount()
        // The page call posts its work to the main looper, and nextStartedActivityForResult does
        // not wait, so the looper is run first.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val (intent, account) = opened(game, MyAccountActivity::class.java, 989)
        val web = webView(account)
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://auth.accounts.example/account?client_id="))
        noCookies()

        // A window the page opens hands an off-host privacy link to another app: the client
        // returns true and the link is started from the account screen.
        val popup = openWindow(web)
        assertTrue(popup.webViewClient.shouldOverrideUrlLoading(popup, "https://fantasyfootball.partner.example/privacy"))
        assertEquals("https://fantasyfootball.partner.example/privacy", nextStarted(account).dataString)
        // A link on the sign-in host returns false, so it loads inside the popup, which stays
        // attached under the account's web view.
        val limits = openWindow(web)
        assertFalse(limits.webViewClient.shouldOverrideUrlLoading(limits, "https://auth.accounts.example/account/limits"))
        assertEquals(web, limits.parent)

        // The bookmaker's logout URL finishes the screen with RESULT_OK, and that result signs the
        // game out and marks the sign-out as coming from my account.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, navigation("https://www.bookmaker.example/secure/identity/logout?x=1")))
        assertTrue(account.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        shadowOf(game).receiveResult(intent, Activity.RESULT_OK, null)
        await("sign-out") { page(game).getAuth() == null }
        assertTrue(game.model.hasSignedOutFromMyAccount)

        page(game).myAccount()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val (_, again) = opened(game, MyAccountActivity::class.java, 989)
        // The account redirect closes the screen with RESULT_CANCELED, which the game does not
        // treat as a sign-out.
        webView(again).webViewClient.shouldOverrideUrlLoading(webView(again), navigation("https://auth.accounts.example/account/redirect?client_id=YOUR_CLIENT_ID"))
        assertTrue(again.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
    }

    @Test
    fun depositLoadsWithoutCookiesAndClosesOnRedirect() {
        val game = game().get()
        page(game).depositRequired()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val (_, deposit) = opened(game, DepositActivity::class.java, null)
        val web = webView(deposit)
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://auth.accounts-provider.example/account/deposit?"))
        noCookies()
        // A cards page on the same host loads in place, while the redirect URL is taken over and
        // closes the screen.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, navigation("https://auth.accounts-provider.example/account/cards")))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, navigation("https://auth.accounts-provider.example/account/redirect?client_id=YOUR_CLIENT_ID")))
        assertTrue(deposit.isFinishing)
    }

    @Test
    fun returningFromUpgradeAsksToSignInAgainAndSkipsNextCheck() {
        val controller = game()
        val game = controller.get()
        signIn(game)
        page(game).upgradeRequired()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val (intent, upgrade) = opened(game, UpgradeActivity::class.java, 990)
        assertTrue(shadowOf(webView(upgrade)).lastLoadedUrl.startsWith("https://auth.accounts.example/account/upgrade?"))
        shadowOf(game).receiveResult(intent, Activity.RESULT_CANCELED, null)

        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.forsecurityreasonsyouarerequiredtoauthenticateagain), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("sign-out") { page(game).getAuth() == null }
        assertTrue(game.model.hasSignedOutFromMyAccount)
        // The token_info count is taken after the sign-out; pausing and resuming clears the flag
        // without a new token check, so the count stays equal.
        val checks = server.requests.count { it.contains("/token_info") }
        controller.pause().resume()
        assertFalse(game.model.hasSignedOutFromMyAccount)
        assertEquals(checks, server.requests.count { it.contains("/token_info") })
    }

    @Test
    fun crossSellOpensResolvedProductLinkOrShowsSnackbar() {
        val game = game().get()
        signIn(game)
        // The server answers a bearer-authorised GET with a URL ending in the token's last eight
        // characters, and the game opens that URL with ACTION_VIEW.
        page(game).launchCrossSell("https://www.skybet.example/product/games")
        val tab = nextStarted(game)
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertTrue(tab.dataString!!.startsWith("https://products.example/product/games?session="))
        assertTrue(server.requests.any { it.startsWith("GET /product/games") })

        // After the revoke the server returns a null url, so the game shows the snackbar text
        // instead of opening a link.
        server.revoke(App.authenticationManager.auth!!.accessToken!!)
        page(game).launchCrossSell("https://www.skybet.example/product/games")
        await("the snackbar") {
            game.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Something went wrong; Please try again."
        }
    }
}
