/*
 * Base class for the Robolectric tests. It installs the keystore provider once per class and gives
 * each test its own StandInServer, started before the test and stopped after. Its helpers act for
 * the device, the page and the user. Helpers that wait go through await, which runs the main
 * looper between checks because the app posts its results there. A sign-in chains page login(),
 * signInOnAuthScreen, which builds the started sign-in screen and answers its authorize URL
 * through the server, and receiveResult back on the game.
 */
package com.bratalix.skysportsff

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import com.bratalix.skysportsff.activities.auth.AuthActivity
import com.bratalix.skysportsff.activities.main.MainActivity
import com.bratalix.skysportsff.webhandling.AndroidJSInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.host.AndroidKeyStoreProvider
import stubs.host.StandInServer

/**
 * The host's part for every test: the keystore stand-in, the stand-in server, and what the
 * device, the page and the user do.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInRun {
    /**
     * Runs before any test of the class creates the App, and install() empties the key maps, so no
     * keys carry over from another class.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun installKeystore() = AndroidKeyStoreProvider.install()
    }

    /**
     * Set in startServer; a fresh server per test keeps codes, tokens and the request log from
     * leaking between tests.
     */
    lateinit var server: StandInServer
    /** The authorization request the last sign-in screen loaded. */
    var authorizeUrl = ""
    val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startServer() {
        server = StandInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Up to 400 rounds of idle, check and 10 ms sleep, so about four seconds plus idle time before
     * the test fails with the given name.
     */
    fun await(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    /**
     * false makes the page's login take the plain sign-in, started with code 987; biometrics left
     * available give the long-lived one, with code 988.
     */
    fun setBiometrics(available: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(available)

    /** The game screen, as the location screen opens it on a later launch. */
    fun game(): ActivityController<MainActivity> {
        // Set before the activity is built so it takes the later-launch path rather than the
        // first-launch one.
        App.authenticationManager.hasAppLaunchedBefore = true
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.webView)

    /** What the page calls as window.Android. */
    fun page(activity: Activity) = shadowOf(webView(activity)).getJavascriptInterface("Android") as AndroidJSInterface

    /** The page's window.open: the web view's chrome client is asked for a new window. */
    fun openWindow(web: WebView): WebView {
        // The chrome client must return true and place its new web view in the transport; the
        // returned view is what the page would script.
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(web).webChromeClient!!.onCreateWindow(web, false, true, message))
        return transport.webView
    }

    /**
     * Registers a network with internet capability and calls onAvailable on every callback the app
     * has registered, as a device coming online would.
     */
    fun network(id: Int = 1): Network {
        val network = ShadowNetwork.newInstance(id)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        return network
    }

    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the start it returns, so each call consumes one recorded
        // start.
        await("an activity to start") { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * The sign-in screen the game opened, with the user signing in on the stand-in's page; returns
     * the token set it handed back to the game.
     */
    fun signInOnAuthScreen(game: Activity, requestCode: Int): Intent {
        val request = shadowOf(game).nextStartedActivityForResult
        assertEquals(requestCode, request.requestCode)
        // Drains the plain starts recorded so far; generateSequence stops at the first null, so
        // later nextStarted calls only see starts made after the sign-in.
        generateSequence { shadowOf(game).nextStartedActivity }.count()
        val auth = Robolectric.buildActivity(AuthActivity::class.java, request.intent).setup().get()
        val web = webView(auth)
        authorizeUrl = shadowOf(web).lastLoadedUrl
        // The string passed is the redirect URI with a fresh code, which the sign-in screen
        // exchanges using the verifier matching its challenge.
        web.webViewClient.shouldOverrideUrlLoading(web, server.authorize(authorizeUrl))
        await("the sign-in screen to finish") { auth.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        val result = shadowOf(auth).resultIntent
        // The game gets the result with the original request intent, as Android would deliver it.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, result)
        return result
    }

    /** A sign-in from the page with biometrics available: the long-lived one, ending with the page told. */
    fun signInWithBiometrics(game: MainActivity) {
        page(game).login()
        signInOnAuthScreen(game, 988)
        await("the user") { page(game).getAuth() != null }
    }

    /** A plain sign-in from the page, ending with the page told. */
    fun signIn(game: MainActivity) {
        setBiometrics(false)
        page(game).login()
        shadowOf(Looper.getMainLooper()).idle()
        signInOnAuthScreen(game, 987)
        await("the user") { page(game).getAuth() != null }
    }
}
