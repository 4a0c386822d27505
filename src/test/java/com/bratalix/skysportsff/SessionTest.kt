/*
 * Checks the app's stored-credential paths: a PIN saved by the legacy app upgraded to a sign-in,
 * refused when the server rejects it, soft and hard logout, and KeystoreUtils' sealed secrets. The
 * legacy tests write the preferences directly and build MainActivity without game(), so it takes
 * the first-launch path. On that path a biometric prompt must succeed before the PIN goes to the
 * server.
 */
package com.bratalix.skysportsff

import android.net.Uri
import com.bratalix.skysportsff.activities.auth.AuthActivity
import com.bratalix.skysportsff.activities.main.MainActivity
import com.bratalix.skysportsff.authentication.KeystoreUtils
import com.urbanairship.UAirship
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.host.AndroidKeyStoreProvider

class SessionTest : StandInRun() {

    /** The legacy app's stored credentials: the PIN as base64(IV) "]" base64(ciphertext). */
    private fun legacyCredentials(username: String, pin: String) {
        // GCM with a 12-byte IV and a 128-bit tag; the IV is fixed so the stored value is the same
        // every run.
        val iv = ByteArray(12) { it.toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The key under this alias must already exist in the keystore map, having been generated
        // during the app's start.
        cipher.init(Cipher.ENCRYPT_MODE, AndroidKeyStoreProvider.keys["skybettingandgaming"], GCMParameterSpec(128, iv))
        val stored = Base64.getEncoder().encodeToString(iv) + "]" + Base64.getEncoder().encodeToString(cipher.doFinal(pin.toByteArray()))
        app.getSharedPreferences("AppDefaultsSharedPreferences", 0).edit()
            .putString("QuickPinLoginKey", username).putString("USER_PIN", stored).commit()
    }

    private fun firstLaunchWithBiometricPrompt(): MainActivity {
        // Unlike game(), this does not mark an earlier launch, so the legacy migration runs.
        val game = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        return game
    }

    @Test
    fun legacyPinIsUpgradedToLongLivedSignIn() {
        // The server holds the same PIN, so it issues a "transfer-" token, and the game opens
        // sign-in with code 988 and passes the token on as the transfer_token query parameter.
        server.registerLegacyUser("sam", "1234")
        legacyCredentials("sam", "1234")
        val game = firstLaunchWithBiometricPrompt()
        await("the sign-in screen") { shadowOf(game).peekNextStartedActivityForResult() != null }
        val request = shadowOf(game).nextStartedActivityForResult
        assertEquals(988, request.requestCode)
        val transferToken = request.intent.getStringExtra("transfertokenkey")!!
        assertTrue(transferToken.startsWith("transfer-"))
        val auth = Robolectric.buildActivity(AuthActivity::class.java, request.intent).setup().get()
        assertEquals(transferToken, Uri.parse(shadowOf(webView(auth)).lastLoadedUrl).getQueryParameter("transfer_token"))
    }

    @Test
    fun legacyPinTheServerRefusesSignsOut() {
        // The stored PIN differs from the registered one, so the sso call returns an error and no
        // sign-in screen or auth follows.
        server.registerLegacyUser("sam", "9999")
        legacyCredentials("sam", "1234")
        val game = firstLaunchWithBiometricPrompt()
        await("the refusal") { server.requests.any { it.startsWith("POST /api/identity/sso") } }
        await("sign-out") { !game.model.isAuthenticating }
        assertNull(shadowOf(game).nextStartedActivityForResult)
        assertNull(App.authenticationManager.auth)
    }

    @Test
    fun softLogoutRevokesAndKeepsBiometricTokenHardLogoutDropsIt() {
        val game = game().get()
        signInWithBiometrics(game)
        val access = App.authenticationManager.auth!!.accessToken!!

        // A soft logout revokes the access token, clears the page's auth and the Airship named
        // user, keeps the long-lived refresh token, and tells the page through JavaScript.
        page(game).softLogout()
        await("revocation") { !server.isActive(access) }
        assertTrue(server.requests.any { it.startsWith("POST /openid/v1/token_revoke") && it.contains(access) })
        assertNull(page(game).getAuth())
        assertNull(UAirship.shared().contact.namedUserId)
        assertTrue(App.authenticationManager.hasStoredLongLifeRefreshToken)
        assertTrue(shadowOf(webView(game)).lastEvaluatedJavascript.contains("userHasAuthenticated"))

        page(game).hardLogout()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(App.authenticationManager.hasStoredLongLifeRefreshToken)
        assertNull(App.authenticationManager.llRt)
    }

    @Test
    fun storedSecretsOpenOnlyIntact() {
        val name = app.getString(R.string.secret_key_name)
        val sealed = KeystoreUtils.getEncoded("refresh-1", secretKeyName = name)!!
        assertEquals("refresh-1", KeystoreUtils.getDecoded(sealed, name))
        // Changing one ciphertext byte fails the GCM tag check, and getDecoded returns an empty
        // string instead of throwing.
        sealed.ciphertext[0] = (sealed.ciphertext[0] + 1).toByte()
        assertEquals("", KeystoreUtils.getDecoded(sealed, name))

        // A value with no "]" cannot split into IV and ciphertext, so legacyPin() gives null.
        app.getSharedPreferences("AppDefaultsSharedPreferences", 0).edit().putString("USER_PIN", "no-delimiter").commit()
        assertNull(App.authenticationManager.legacyPin())
    }
}
