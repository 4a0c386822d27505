/*
 * Tests sign-in and token handling against the test server. It covers login started by the page
 * through AuthActivity with PKCE, and biometric login that keeps a long-lived refresh token in the
 * keystore. It also covers fallbacks when the prompt fails, the view model's handling of missing
 * tokens, and token checks and refreshes on resume or expiry. Request code 987 with the plain
 * client id marks the normal flow; 988 with the delegated id marks the long-lived one, used when
 * biometrics are available.
 */
package com.bratalix.skysportsff

import android.app.Activity
import android.net.Uri
import androidx.biometric.BiometricPrompt
import com.bratalix.skysportsff.activities.auth.AuthActivity
import com.bratalix.skysportsff.authentication.KeystoreUtils
import com.bratalix.skysportsff.data.DataResponse
import com.bratalix.skysportsff.data.TokenResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.host.AndroidKeyStoreProvider

class LoginTest : StandInRun() {

    /**
     * AuthActivity returns the token set as a Serializable extra named "tokenset".
     */
    private fun tokens(result: android.content.Intent) = result.getSerializableExtra("tokenset") as TokenResponse

    @Test
    fun pageLoginSignsInWithPkceAndPageReadsTheUser() {
        val game = game().get()
        // With biometrics off, login uses the plain client id and request code 987.
        setBiometrics(false)
        page(game).login()
        val request = shadowOf(game).peekNextStartedActivityForResult()
        assertEquals("fantasyfootball_android", request.intent.getStringExtra("clientidkey"))
        val result = signInOnAuthScreen(game, 987)
        // The authorize URL the sign-in screen loaded must ask for S256 and the openid scope.
        val authorize = Uri.parse(authorizeUrl)
        assertEquals("S256", authorize.getQueryParameter("code_challenge_method"))
        assertEquals("openid", authorize.getQueryParameter("scope"))

        await("the user") { page(game).getAuth() != null }
        val auth = page(game).getAuth()!!
        // getAuth's JSON uses the names accessToken and userId, and the access token is the one
        // from the returned token set.
        assertTrue(auth.contains("\"accessToken\":\"${tokens(result).access_token}\""))
        assertTrue(auth.contains("\"userId\":\"user-1\""))
        // The page is told through NativeHandler's userHasAuthenticated script.
        assertTrue(shadowOf(webView(game)).lastEvaluatedJavascript.contains("userHasAuthenticated"))
    }

    @Test
    fun signInScreenGivesUpOnACodeTheServerRefuses() {
        val intent = android.content.Intent(app, AuthActivity::class.java).putExtra("clientidkey", "fantasyfootball_android")
        val auth = Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
        val web = webView(auth)
        // A code the server refuses makes the exchange fail, so the screen finishes with no
        // result.
        web.webViewClient.shouldOverrideUrlLoading(web, "com.skysports.fantasyfootball.app://oauth/skybet?code=forged")
        await("the sign-in screen to finish") { auth.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).resultCode)
    }

    @Test
    fun biometricLoginStoresRefreshTokenAndUnlocksItNextTime() {
        val game = game().get()
        page(game).login()
        // Biometrics are available by default, so login uses the delegated client id and code 988.
        assertEquals("fantasyfootball_android_delegated", shadowOf(game).peekNextStartedActivityForResult().intent.getStringExtra("clientidkey"))
        val longLived = tokens(signInOnAuthScreen(game, 988))
        await("the user") { page(game).getAuth() != null }
        // The long-lived refresh token is kept encrypted in llRt under the secret_key_name key,
        // which requires user authentication.
        assertTrue(App.authenticationManager.hasStoredLongLifeRefreshToken)
        assertEquals(longLived.refresh_token, KeystoreUtils.getDecoded(App.authenticationManager.llRt!!, app.getString(R.string.secret_key_name)))
        assertTrue(AndroidKeyStoreProvider.specs[app.getString(R.string.secret_key_name)]!!.isUserAuthenticationRequired)
        // An assertion request follows the long-lived sign-in.
        assertTrue(server.requests.any { it.startsWith("POST /openid/v1/assert") })

        // A soft logout keeps the stored token, so the next login shows the biometric prompt and
        // starts no sign-in screen.
        page(game).softLogout()
        await("sign-out") { page(game).getAuth() == null }
        page(game).login()
        await("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await("the user again") { page(game).getAuth() != null }
        assertNull(shadowOf(game).nextStartedActivityForResult)
        // Unlocking rotates the refresh token: the stored value no longer matches the first one.
        assertNotEquals(longLived.refresh_token, KeystoreUtils.getDecoded(App.authenticationManager.llRt!!, app.getString(R.string.secret_key_name)))
    }

    @Test
    fun biometricPromptCancelFallsBackToPlainLoginAndErrorRetriesLongLived() {
        val game = game().get()
        App.authenticationManager.hasStoredLongLifeRefreshToken = true
        page(game).login()
        await("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The negative button falls back to the plain flow, request code 987.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Use password")
        await("plain sign-in") { shadowOf(game).peekNextStartedActivityForResult()?.requestCode == 987 }
        // Takes the pending start off the queue so the next peek sees only the next flow.
        shadowOf(game).nextStartedActivityForResult

        page(game).login()
        await("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A lockout error instead restarts the long-lived flow, code 988.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        await("long-lived sign-in") { shadowOf(game).peekNextStartedActivityForResult()?.requestCode == 988 }
    }

    @Test
    fun missingTokensGiveErrorsWithoutCallingTheServer() = runBlocking {
        val model = game().get().model
        // With null tokens each call posts an error to its own LiveData, and no request reaches
        // the /openid/ paths.
        model.getAssertion(null)
        model.getTokenInfo(null)
        model.getTokenExchange(null)
        await("errors") { model.tokenInfoResponse.value != null }
        assertEquals(DataResponse.Status.EError, model.assertResponse.value!!.status)
        // A token-info failure carries the fixed message "TOKEN INFO FAILURE".
        assertEquals("TOKEN INFO FAILURE", model.tokenInfoResponse.value!!.message)
        assertEquals(DataResponse.Status.EError, model.tokenExchangeResponse.value!!.status)
        assertFalse(server.requests.any { it.contains("/openid/") })
    }

    @Test
    fun resumeChecksTokenAndRefreshesAnExpiredOne() {
        val controller = game()
        val game = controller.get()
        signIn(game)
        val first = App.authenticationManager.auth!!.accessToken!!

        // Each resume sends one token_info check; a token that is still valid is kept.
        controller.pause().resume()
        await("token check") { server.requests.count { it.startsWith("POST /openid/v1/token_info") } == 1 }
        assertEquals(first, App.authenticationManager.auth!!.accessToken)

        // Once the server expires the token, the next resume replaces it with a new active one.
        server.expire(first)
        controller.pause().resume()
        await("a new session") { App.authenticationManager.auth?.accessToken.let { it != null && it != first } }
        assertTrue(server.isActive(App.authenticationManager.auth!!.accessToken))
    }

    @Test
    fun failedRefreshSignsOut() {
        val controller = game()
        val game = controller.get()
        signIn(game)
        // With no stored biometric token, a revoked token makes the refresh fail and signs the
        // user out, and the last request is not a fresh POST /authenticate.
        server.revoke(App.authenticationManager.auth!!.accessToken!!)
        page(game).tokenExpired()
        await("sign-out") { page(game).getAuth() == null }
        assertFalse(server.requests.last().startsWith("POST /authenticate"))
    }

    @Test
    fun failedRefreshWithStoredBiometricTokenWaitsForThePrompt() {
        val game = game().get()
        // With a stored biometric token, a failed refresh keeps the user signed in until the
        // prompt succeeds, which then gives a new active token.
        signInWithBiometrics(game)
        val first = App.authenticationManager.auth!!.accessToken!!
        server.revoke(first)
        page(game).tokenExpired()
        await("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Still signed in while the prompt is showing.
        assertNotNull(page(game).getAuth())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await("a new session") { App.authenticationManager.auth?.accessToken.let { it != null && it != first } }
        assertTrue(server.isActive(App.authenticationManager.auth!!.accessToken))
    }
}
