/*
 * Hosts the app's web content in a WebView and runs the native sign-in and token lifecycle behind
 * it. The page calls the AndroidJSObserver overrides (login, logout, share, upgrade and so on),
 * which hop to the UI thread and start activities or biometric prompts. Results come back through
 * onActivityResult by request code and through MainViewModel LiveData, whose handlers chain each
 * step to the next, for example access token, then assertion, then token exchange, then
 * short-lived tokens, then profile lookup, then UserAuth. checkTokens runs on every resume to
 * validate or restore the session, gated by the model's isAuthenticating and
 * hasSignedOutFromMyAccount flags. signOut is the common exit for every failure and always
 * re-notifies the webview.
 */
package com.bratalix.skysportsff.activities.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.appsflyer.AppsFlyerLib
import com.bratalix.skysportsff.App
import com.bratalix.skysportsff.R
import com.bratalix.skysportsff.activities.BaseActivity
import com.bratalix.skysportsff.activities.auth.AuthActivity
import com.bratalix.skysportsff.activities.deposit.DepositActivity
import com.bratalix.skysportsff.activities.locationcheck.LocationCheckActivity
import com.bratalix.skysportsff.activities.myaccount.MyAccountActivity
import com.bratalix.skysportsff.activities.upgrade.UpgradeActivity
import com.bratalix.skysportsff.authentication.AuthenticationManager
import com.bratalix.skysportsff.authentication.BiometricUtils
import com.bratalix.skysportsff.authentication.KeystoreUtils
import com.bratalix.skysportsff.data.AssertResponse
import com.bratalix.skysportsff.data.AuthenticateResponse
import com.bratalix.skysportsff.data.DataResponse
import com.bratalix.skysportsff.data.ProductRedirectResponse
import com.bratalix.skysportsff.data.TokenInfoResponse
import com.bratalix.skysportsff.data.TokenResponse
import com.bratalix.skysportsff.data.TransferTokenResponse
import com.bratalix.skysportsff.data.UserAuth
import com.bratalix.skysportsff.databinding.ActivityMainBinding
import com.bratalix.skysportsff.loadUrlWithConsent
import com.bratalix.skysportsff.openTab
import com.bratalix.skysportsff.webhandling.AnalyticsJSInterface
import com.bratalix.skysportsff.webhandling.AndroidJSInterface
import com.bratalix.skysportsff.webhandling.NativeHandler
import com.bratalix.skysportsff.webviewAvailable
import com.urbanairship.UAirship
import com.urbanairship.analytics.CustomEvent
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * MainActivity is the primary activity for displaying the webview and handling user interactions.
 */
class MainActivity : BaseActivity(), AndroidJSInterface.AndroidJSObserver {
    /**
     * Obtained with viewModels(), so it outlives configuration changes; besides the response
     * LiveData it carries the isAuthenticating and hasSignedOutFromMyAccount flags that
     * checkTokens reads.
     */
    internal val model: MainViewModel by viewModels()

    /**
     * Constructed with this activity as its observer and bound to the WebView in setupWebview; the
     * override methods below wrap their work in runOnUiThread, so they may be invoked from any
     * thread.
     */
    private val androidJSInterface = AndroidJSInterface(this)
    private val analyticsJSInterface = AnalyticsJSInterface()
    lateinit private var binding: ActivityMainBinding

    /**
     * Refers only to the most recently created popup: each onCreateWindow call replaces it, and
     * onDestroy destroys whatever it still points to.
     */
    var mWebViewPopUp: WebView? = null

    /**
     * Assigning a non-null value is what moves the flow from token acquisition to the profile
     * lookup: the setter launches getAuthentication with the id token, or an empty string when
     * id_token is null. Assigning null, as signOut does, launches nothing.
     */
    private var shortLivedTokens: TokenResponse? = null
        set(value) {
            field = value
            value?.let {
                lifecycleScope.launch {
                    model.getAuthentication(it.id_token ?: "")
                }
            }
        }

    override fun onResume() {
        super.onResume()
        // onActivityResult runs before onResume, so on return from AuthActivity the result is
        // handled first; checkTokens then returns early while isAuthenticating is still true.
        checkTokens()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a usable WebView the activity hands off to LocationCheckActivity and returns
        // before binding is inflated or any observer is registered.
        if (!webviewAvailable()) {
            startActivity(Intent(this, LocationCheckActivity::class.java))
            finish()
            return
        }

        UAirship.shared().pushManager.userNotificationsEnabled = true

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Fires when handleAuthenticateResponse assigns model.user.value. Contact identification
        // and the "login" event happen only when userId is non-null, while storing the auth,
        // notifying the webview and clearing isAuthenticating always happen, which ends the
        // sign-in flow so checkTokens can run again.
        model.user.observe(this) { userAuth ->
            (this.application as? App)?.logMetaData(userAuth.userId, userAuth.fullReg)

            userAuth.userId?.let { userId ->
                UAirship.shared().contact.identify(userId)
                val event = CustomEvent.newBuilder("login").apply {
                    addProperty("named_user", userId)
                }.build()
                event.track()
            }

            App.authenticationManager.auth = userAuth
            NativeHandler.tellWebviewUserHasAuthenticated(this@MainActivity, binding.webView)
            model.isAuthenticating = false
        }

        // Each response stream delivers a DataResponse whose status is ELoading, ESuccess or
        // EError; every handler below maps ELoading to showLoading and hides it again on either
        // outcome before choosing the next step.
        model.transferTokenResponse.observe(this) { loginDataResponse ->
            handleTransferTokenResponse(loginDataResponse)
        }

        model.tokenInfoResponse.observe(this) { tokenInfoData ->
            handleTokenInfoResponse(tokenInfoData)
        }

        model.authenticateResponse.observe(this) { authData ->
            handleAuthenticateResponse(authData)
        }

        model.slTokenRefreshResponse.observe(this) { tokenData ->
            handleTokenRefreshResponse(tokenData, false)
        }

        model.llTokenRefreshResponse.observe(this) { tokenData ->
            handleTokenRefreshResponse(tokenData, true)
        }

        model.assertResponse.observe(this) { assertData ->
            handleAssertResponse(assertData)
        }

        model.tokenExchangeResponse.observe(this) { authData ->
            handleTokenExchangeResponse(authData)
        }

        // Revoke results are only passed to TokenRevokeLogger; no further sign-in step depends on
        // them.
        model.tokenRevokeResponse.observe(this) { TokenRevokeLogger(it) }

        model.productRedirectResponse.observe(this) { response: DataResponse<ProductRedirectResponse> ->
            when (response.status) {
                DataResponse.Status.ELoading -> showLoading()
                // A success whose data or url is null hides the loading view and opens nothing.
                DataResponse.Status.ESuccess -> {
                    hideLoading()
                    response.data?.url?.let {
                        openTab(it, this)
                    }
                }
                DataResponse.Status.EError -> {
                    hideLoading()
                    // The server message is shown when present, otherwise the generic string; the
                    // OK button's action is empty, so it only dismisses the snackbar.
                    showSnackbar(
                        binding.root,
                        message = response.message ?: getString(R.string.somethingwentwrong),
                        button = getString(R.string.ok)
                    ) {

                    }
                }
            }
        }
        // Called after every observer is registered, so responses triggered by the first page load
        // have a handler.
        setupWebview(binding.webView)

    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy because the popup is not necessarily attached to this
        // activity's layout, so its teardown is done here explicitly.
        mWebViewPopUp?.destroy()
        super.onDestroy()
    }

    /**
     * Handles key down events: hides the loading view, or navigates back in the webview on the back button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The checks run in order: with no valid network the key goes straight to default
        // handling; when App.connectivityManager is null this check is skipped.
        App.connectivityManager?.let {
            if (!it.hasValidNetworks()) return super.onKeyDown(keyCode, event)
        }

        // A visible loading view consumes any key, not only back, and is hidden instead of
        // navigating.
        if (binding.loadingview.visibility == View.VISIBLE) {
            hideLoading()
            return true
        }

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                binding.webView.apply {
                    // Back steps through WebView history first; only when there is none does
                    // default handling, normally leaving the activity, take over.
                    if (canGoBack()) {
                        goBack()
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Updates the UI based on the network availability.
     * If no valid networks are available, the noNetwork View is shown.
     */
    override fun updateForNetwork(hasNetwork: Boolean) {
        if (hasNetwork) binding.noNetwork.visibility = View.GONE else binding.noNetwork.visibility = View.VISIBLE
    }

    override fun login() {
        // Three cases: a stored long-lived refresh token with usable biometrics shows the prompt;
        // biometrics without a stored token starts a long-lived AuthActivity flow so one can be
        // stored; otherwise a plain short-lived flow starts.
        runOnUiThread {
            when {
                App.authenticationManager.hasStoredLongLifeRefreshToken && BiometricUtils.canUseBiometrics(
                    this
                ) -> {
                    BiometricUtils.showBiometricPrompt(
                        context = this,
                        cancelFunc = LoginDoAuthAction(this),
                        error = LoginErrorHandler(this),
                        failure = LoginSignOutAction(this),
                        success = LoginAuthResultHandler(this)
                    )
                }
                BiometricUtils.canUseBiometrics(this) -> doAuth(true)
                else -> doAuth()
            }
        }
    }

    override fun getAuth(): UserAuth? {
        // Null whenever signOut has run and no later UserAuth has been posted.
        return App.authenticationManager.auth
    }

    override fun myAccount() {
        runOnUiThread {
            // Uses RC_AUTH_SIGNOUT so that a RESULT_OK from the account screen signs the user out
            // in onActivityResult.
            startActivityForResult(Intent(this, MyAccountActivity::class.java), AuthenticationManager.RC_AUTH_SIGNOUT)
        }
    }

    override fun softLogout() {
        runOnUiThread {
            // Leaves any stored long-lived refresh token in place, so biometric sign-in stays
            // available; hardLogout passes true and clears it.
            signOut()
        }
    }

    override fun hardLogout() {
        runOnUiThread {
            signOut(true)
        }
    }

    override fun tokenExpired() {
        runOnUiThread {
            // Re-runs the resume-time validation, so it is a no-op while isAuthenticating is set.
            checkTokens()
        }
    }

    override fun launchCrossSell(loggedInLink: String) {
        runOnUiThread {
            // Does nothing when no short-lived access token is held, for example after signOut.
            shortLivedTokens?.access_token?.let {
                lifecycleScope.launch {
                    productLinkAction(this@MainActivity, loggedInLink, it)
                }
            }
        }
    }

    override fun share(pin: String?, highestPosition: Int?, currentCompetitionId: Int?) {
        runOnUiThread {
            var sharingMessage: String
            var sharingTitle: String

            // With a pin, the join link carries it and, when a competition id is given, also
            // "&compId=<id>", e.g. pin "AB12" and id 7 end with "pin=AB12&compId=7"; the link and
            // pin fill the sharing_msg placeholders in that order.
            if (!pin.isNullOrEmpty()) {
                val link = "https://fantasyfootball.league.example/leagues/join?pin=$pin"
                val twitterLink = currentCompetitionId?.let { compId -> "$link&compId=$compId" } ?: link
                sharingMessage = String.format(Locale.getDefault(), getString(R.string.sharing_msg), twitterLink, pin)
                sharingTitle = getString(R.string.sharing_title)
            } else {
                // default share text, replaced by the leaderboard text when a highest position is given
                sharingMessage = getString(R.string.sharelink)
                sharingTitle = getString(R.string.share_title)
                // e.g. highestPosition 3 gives a title formatted from leaderboard_title with 3 and
                // a message built from leaderboard_twitter with 3 and the share link.
                highestPosition?.let { finalRank ->
                    sharingMessage = String.format(Locale.getDefault(), getString(R.string.leaderboard_twitter), finalRank, getString(R.string.sharelink))
                    sharingTitle = String.format(Locale.getDefault(), getString(R.string.leaderboard_title), finalRank)
                }
            }

            val sharingIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, sharingMessage)
                putExtra(Intent.EXTRA_TITLE, sharingTitle)
                type = "text/plain"
            }

            // A null chooser title leaves the platform's default chooser heading.
            startActivity(Intent.createChooser(sharingIntent, null))
        }
    }

    override fun shareArticle(title: String, url: String) {
        runOnUiThread {
            val sharingIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // The url is the shared text and the title goes in EXTRA_TITLE, which receiving
                // apps may ignore.
                putExtra(Intent.EXTRA_TEXT, url)
                putExtra(Intent.EXTRA_TITLE, title)
                type = "text/plain"
            }

            startActivity(Intent.createChooser(sharingIntent, null))
        }
    }

    override fun depositRequired() {
        runOnUiThread {
            startActivity(Intent(this, DepositActivity::class.java))
        }
    }

    override fun upgradeRequired() {
        runOnUiThread {
            // Any result for RC_AUTH_UPGRADE, whatever its code, leads to the non-cancellable
            // re-authentication alert in onActivityResult.
            startActivityForResult(Intent(this, UpgradeActivity::class.java), AuthenticationManager.RC_AUTH_UPGRADE)
        }
    }

    // region private
    private fun showLoading() {
        binding.loadingview.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.loadingview.visibility = View.GONE
    }

    /**
     * Result of the legacy credential upgrade started from checkTokens. A transfer token at the
     * end of the nested path starts a long-lived AuthActivity flow carrying it; a null at any
     * level or an error signs out without clearing the biometric store.
     */
    private fun handleTransferTokenResponse(loginDataResponse: DataResponse<TransferTokenResponse>) {
        when (loginDataResponse.status) {
            DataResponse.Status.ELoading -> showLoading()
            DataResponse.Status.ESuccess -> {
                hideLoading()
                loginDataResponse.data?.result?.data?.ssoTransferToken?.let { ssoTransferToken ->
                    doAuth(true, ssoTransferToken)
                } ?: signOut()
            }
            DataResponse.Status.EError -> {
                hideLoading()
                signOut()
            }
        }
    }

    private fun handleTokenInfoResponse(tokenInfoData: DataResponse<TokenInfoResponse>) {
        when (tokenInfoData.status) {
            DataResponse.Status.ELoading -> showLoading()
            DataResponse.Status.ESuccess -> {
                hideLoading()
                // Both conditions are needed: an active token with no UserAuth yet, or an inactive
                // token, falls through to a short-lived refresh.
                if (tokenInfoData.data?.active == true && App.authenticationManager.auth != null) {
                    model.isAuthenticating = false
                } else {
                    shortLivedTokens?.refresh_token?.let {
                        lifecycleScope.launch {
                            model.getTokenRefresh(refreshToken = it, longLived = false)
                        }
                    } ?: signOut(false)
                }
            }
            DataResponse.Status.EError -> {
                hideLoading()
                signOut()
            }
        }
    }

    /**
     * Last step of the long-lived chain. Success goes through updateShortLivedTokens, whose setter
     * starts the profile lookup, or which signs out if the data is null.
     */
    private fun handleTokenExchangeResponse(authData: DataResponse<TokenResponse>) {
        when (authData.status) {
            DataResponse.Status.ELoading -> showLoading()
            DataResponse.Status.ESuccess -> {
                hideLoading()
                updateShortLivedTokens(authData.data)
            }
            DataResponse.Status.EError -> {
                hideLoading()
                if (App.authenticationManager.hasStoredLongLifeRefreshToken && BiometricUtils.canUseBiometrics(this)) {
                    // The flag is cleared before prompting so this retry is offered once: if the
                    // retried exchange fails again, the condition is false and the else branch
                    // signs out with the store cleared.
                    App.authenticationManager.hasStoredLongLifeRefreshToken = false
                    BiometricUtils.showBiometricPrompt(
                        context = this,
                        cancelFunc = { signOut(true) },
                        error = { _, _ -> signOut(true) },
                        failure = { signOut(true) },
                        success = { _ ->
                            App.authenticationManager.llRt?.let {
                                // The encoded refresh token is read even though the flag was just
                                // cleared; the flag alone does not remove llRt, only clearLlrt in
                                // signOut does.
                                val decoded = KeystoreUtils.getDecoded(encoded = it, secretKeyName = getString(R.string.secret_key_name))
                                lifecycleScope.launch { tokenExchangeRefreshAction(this@MainActivity, decoded) }
                            } ?: signOut(true)
                        }
                    )
                } else {
                    signOut(true)
                }
            }
        }
    }

    private fun handleAuthenticateResponse(authData: DataResponse<AuthenticateResponse>) {
        when (authData.status) {
            DataResponse.Status.ELoading -> showLoading()
            DataResponse.Status.ESuccess -> {
                hideLoading()
                // partialReg true logs the partial registration event, false or null logs the
                // login event; both are sent with an empty value map.
                val eventName = if (authData.data?.partialReg == true) "af_partial_registration" else "af_login"
                val eventValue = mapOf<String, Any>()
                AppsFlyerLib.getInstance().logEvent(this, eventName, eventValue)
                // Both shortLivedTokens and its id_token must be present; if either is null the
                // user is signed out instead of being given a UserAuth.
                shortLivedTokens?.id_token?.let { token ->
                    model.user.value = UserAuth(
                        token = token,
                        firstName = authData.data?.firstName,
                        supportedTeamId = authData.data?.supportedTeamId,
                        canLinkTo = authData.data?.canLinkTo,
                        accessToken = shortLivedTokens?.access_token,
                        partialReg = authData.data?.partialReg,
                        userId = authData.data?.userId,
                        fullReg = authData.data?.fullReg
                    )
                } ?: signOut()
            }
            DataResponse.Status.EError -> {
                hideLoading()
                signOut()
            }
        }
    }

    /**
     * isLongLived selects the branch: for the long-lived refresh, success stores the refresh token
     * for biometrics and continues to the assertion, and a missing access token signs out.
     */
    private fun handleTokenRefreshResponse(tokenData: DataResponse<TokenResponse>, isLongLived: Boolean) {
        when (tokenData.status) {
            DataResponse.Status.ELoading -> showLoading()
            DataResponse.Status.ESuccess -> {
                hideLoading()
                if (isLongLived) {
                    tokenData.data?.refresh_token?.let { setLongLivedRefreshToken(it) }
                    tokenData.data?.access_token?.let { accessToken ->
                        lifecycleScope.launch { model.getAssertion(accessToken) }
                    } ?: signOut()
                } else {
                    // Short-lived success replaces the held tokens; the setter starts the profile
                    // lookup, and null data signs out while still revoking the previous access
                    // token.
                    updateShortLivedTokens(tokenData.data)
                }
            }
            DataResponse.Status.EError -> {
                hideLoading()
                // Only a failed short-lived refresh gets a biometric retry, and only once, because
                // the stored-token flag is cleared before the prompt, as in
                // handleTokenExchangeResponse.
                if (!isLongLived && App.authenticationManager.hasStoredLongLifeRefreshToken && BiometricUtils.canUseBiometrics(
                        this
                    )
                ) {
                    App.authenticationManager.hasStoredLongLifeRefreshToken = false
                    BiometricUtils.showBiometricPrompt(
                        context = this,
                        cancel = getString(R.string.cancel),
                        cancelFunc = { signOut(true) },
                        error = { _, _ -> signOut(true) },
                        failure = { signOut(true) },
                        success = { _ ->
                            App.authenticationManager.llRt?.let { encoded ->
                                val decoded = KeystoreUtils.getDecoded(encoded = encoded, secretKeyName = getString(R.string.secret_key_name))
                                lifecycleScope.launch {
                                    tokenRefreshResponseAction(this@MainActivity, decoded)
                                }
                            } ?: signOut(true)
                        }
                    )
                } else {
                    // A failed long-lived refresh, or a short-lived one without a usable stored
                    // token, ends the session; true for the long-lived case also clears the
                    // biometric store, e.g. isLongLived false with no stored token gives
                    // signOut(false).
                    signOut(isLongLived)
                }
            }
        }
    }


    private fun handleAssertResponse(assertData: DataResponse<AssertResponse>) {
        when (assertData.status) {
            DataResponse.Status.ELoading -> showLoading()
            DataResponse.Status.ESuccess -> {
                hideLoading()
                lifecycleScope.launch {
                    // The assertion is passed even when data or assertion is null;
                    // getTokenExchange receives null in that case.
                    model.getTokenExchange(assertData.data?.assertion)
                }
            }
            DataResponse.Status.EError -> {
                hideLoading()
                // Failure here is in the long-lived chain, so the biometric store is cleared too.
                signOut(true)
            }
        }
    }

    /**
     * Formats the user_agent resource with the app label and the installed versionName;
     * Locale.ENGLISH keeps the result independent of the device locale.
     */
    private fun getUserAgent() = String.format(Locale.ENGLISH,
        getString(R.string.user_agent),
        "SkySportsFF",
        packageManager.getPackageInfo(
            packageName,
            0
        ).versionName
    )

    /**
     * Sets up the webview.
     * Binds the JavaScript interfaces
     * Loads the default URL.
     */
    private fun setupWebview(webView: WebView) {
        webView.settings.apply {
            userAgentString = this@MainActivity.getUserAgent()
            // The JavaScript interfaces are bound to the WebView itself; they sit inside
            // settings.apply but do not depend on the settings object.
            androidJSInterface.bind(webView)
            analyticsJSInterface.bind(webView)
            javaScriptEnabled = true
            databaseEnabled = true
            allowContentAccess = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Together with javaScriptCanOpenWindowsAutomatically, this routes the page's
            // window-opening requests to onCreateWindow below instead of reusing the main view.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }


        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A true result from NativeHandler means the URL was handled natively and the
                // WebView does not load it.
                return NativeHandler.handleUrl(this@MainActivity, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The loading view is hidden only when progress reports 100; otherwise it stays
                // until a later onPageFinished or a key press.
                if (binding.webView.progress == 100) {
                    hideLoading()
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // Nested popups reuse this same chrome client, so each new one replaces the
                // mWebViewPopUp reference. The popup is not added to any layout in this method;
                // its client gets both the activity and the opener view.
                mWebViewPopUp = WebView(this@MainActivity)
                mWebViewPopUp?.settings?.setSupportMultipleWindows(true)
                mWebViewPopUp?.settings?.javaScriptEnabled = true
                mWebViewPopUp?.settings?.javaScriptCanOpenWindowsAutomatically = true
                mWebViewPopUp?.webChromeClient = this
                mWebViewPopUp?.webViewClient = PopupWebViewClient(this@MainActivity, view)
                mWebViewPopUp?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // WebView passes a WebViewTransport in the message; setting the new view on it and
                // sending the message completes the window creation, and returning true tells
                // WebView a window was created.
                val transport = resultMsg!!.obj as WebView.WebViewTransport
                transport.webView = mWebViewPopUp
                resultMsg.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView?) {
                (window?.parent as? ViewGroup)?.removeView(window)
                window?.destroy()
            }
        }

        // Shown before the first load and hidden by onPageFinished at full progress.
        showLoading()
        webView.loadUrlWithConsent(this, NativeHandler.defaultUrl)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            AuthenticationManager.RC_AUTH_SL -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra or one of another type casts to null, which makes
                    // updateShortLivedTokens sign out.
                    updateShortLivedTokens(data?.getSerializableExtra("tokenset") as? TokenResponse)
                } else {
                    signOut()
                }
            }
            AuthenticationManager.RC_AUTH_LL -> {
                if (resultCode == Activity.RESULT_OK) {
                    val tokenSet = data?.getSerializableExtra("tokenset") as? TokenResponse
                    // The refresh token is kept only when biometrics are usable; getAssertion runs
                    // regardless and may receive a null access token.
                    tokenSet?.refresh_token?.let { setLongLivedRefreshToken(it) }
                    lifecycleScope.launch { model.getAssertion(tokenSet?.access_token) }
                } else {
                    signOut()
                }
            }
            AuthenticationManager.RC_AUTH_SIGNOUT -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Set so the onResume that follows this result skips checkTokens once, rather
                    // than repeating validation right after the user signed out.
                    model.hasSignedOutFromMyAccount = true
                    signOut()
                } else {
                    System.out.print("User returned from MyAccountActivity")
                }
            }
            AuthenticationManager.RC_AUTH_UPGRADE -> {
                // Shown for any result code; the only button signs out with the biometric store
                // kept, and the flag skips the next checkTokens.
                showSimpleAlert(
                    title = getString(R.string.app_name),
                    message = getString(R.string.forsecurityreasonsyouarerequiredtoauthenticateagain),
                    cancellable = false
                ) { _, _ ->
                    model.hasSignedOutFromMyAccount = true
                    signOut()
                }
            }
        }
    }

    internal fun doAuth(longLived: Boolean = false, transferToken: String? = null) {
        // Set before AuthActivity starts so checkTokens in the following onResume does nothing;
        // the observer of model.user or signOut clears it again.
        model.isAuthenticating = true
        val longLivedKey = "fantasyfootball_android_delegated"
        val shortLivedKey = "fantasyfootball_android"
        // The long-lived client key goes with RC_AUTH_LL and the short-lived one with RC_AUTH_SL,
        // so the key and result routing always match.
        val key = if (longLived) longLivedKey else shortLivedKey
        // The request code routes the AuthActivity result in onActivityResult. RC_AUTH_SL stores
        // the result as short-lived tokens; RC_AUTH_LL stores the refresh token for biometric use
        // and starts the assertion chain.
        val requestId = if (longLived) AuthenticationManager.RC_AUTH_LL else AuthenticationManager.RC_AUTH_SL

        val intent = Intent(this, AuthActivity::class.java).apply {
            putExtra("clientidkey", key)
            // The transfer token extra is null except when called from
            // handleTransferTokenResponse.
            putExtra("transfertokenkey", transferToken)
        }
        startActivityForResult(intent, requestId)
    }

    private fun setLongLivedRefreshToken(refreshToken: String) {
        // When biometrics cannot be used the refresh token is not stored and the flag is left
        // unchanged, so later flows take their non-biometric branches.
        if (BiometricUtils.canUseBiometrics(this)) {
            App.authenticationManager.llRt = KeystoreUtils.getEncoded(
                refreshToken,
                secretKeyName = getString(R.string.secret_key_name)
            )
            App.authenticationManager.hasStoredLongLifeRefreshToken = true
        }
    }

    private fun updateShortLivedTokens(tokenResponse: TokenResponse?) {
        // Captured before overwriting so that when the new response is null, signOut can still
        // revoke the previous access token; the assignment itself already cleared
        // shortLivedTokens.
        val currentShortLivedToken = shortLivedTokens?.access_token
        shortLivedTokens = tokenResponse
        tokenResponse ?: signOut(false, currentShortLivedToken)
    }

    internal fun signOut(clearBiometricKeychain: Boolean = false, shortLivedAccessToken: String? = null) {
        // Tears down in order: push contact and metadata, optionally the stored long-lived token,
        // then the in-memory session, then a revoke request.
        UAirship.shared().contact.reset()
        (this.application as? App)?.logMetaData(null, false)

        // clearLlrt runs only while the stored-token flag is still true; soft logout paths pass
        // false and keep the stored token for biometric sign-in.
        if (clearBiometricKeychain && App.authenticationManager.hasStoredLongLifeRefreshToken) {
            App.authenticationManager.hasStoredLongLifeRefreshToken = false
            App.authenticationManager.clearLlrt()
        }
        App.authenticationManager.auth = null
        // Prefers the currently held access token and falls back to the one passed in; when
        // neither exists no revoke request is made.
        shortLivedTokens?.access_token?.let {
            lifecycleScope.launch { model.getTokenRevoke(it, "access_token", "fantasyfootball_android") }
        } ?: shortLivedAccessToken?.let {
            lifecycleScope.launch { model.getTokenRevoke(it, "access_token", "fantasyfootball_android") }
        }
        shortLivedTokens = null
        model.isAuthenticating = false
        // The same notification used after login, sent here with auth already null, so the page
        // learns the user is signed out.
        NativeHandler.tellWebviewUserHasAuthenticated(this, binding.webView)
    }


    /**
     * Returns credentials only when both the legacy username and pin are non-empty; either being
     * null or empty gives null.
     */
    private fun checkCredentials(): AuthenticationManager.BioUpgrade? {
        val username = App.authenticationManager.legacyUsername()
        val pin = App.authenticationManager.legacyPin()
        if (!username.isNullOrEmpty() && !pin.isNullOrEmpty()) {
            return AuthenticationManager.BioUpgrade(username = username, pin = pin)
        }
        return null
    }

    private fun checkTokens() {
        // The two guards keep resume-time validation from interfering with a flow in progress or
        // repeating right after a deliberate sign-out; the second guard is consumed on use.
        if (model.isAuthenticating) return

        if (model.hasSignedOutFromMyAccount) {
            model.hasSignedOutFromMyAccount = false
            return
        }

        if (App.authenticationManager.hasAppLaunchedBefore.not()) {
            // Marked before prompting, so the legacy upgrade is offered on the first launch only,
            // whether or not the prompt succeeds.
            App.authenticationManager.hasAppLaunchedBefore = true
            if (BiometricUtils.canUseBiometrics(this)) {
                checkCredentials()?.let { bioUpgrade ->
                    BiometricUtils.showBiometricPrompt(
                        context = this,
                        cancel = getString(R.string.cancel),
                        cancelFunc = { signOut() },
                        error = { _, _ -> signOut() },
                        failure = { signOut() },
                        success = {
                            lifecycleScope.launch {
                                transferTokenAction(this@MainActivity, bioUpgrade)
                            }
                        }
                    )
                } ?: signOut()
            } else {
                signOut()
            }
        } else {
            // With tokens in memory the session is validated through getTokenInfo and handled by
            // handleTokenInfoResponse; otherwise a stored long-lived token is unlocked with
            // biometrics.
            shortLivedTokens?.let { loginToken ->
                lifecycleScope.launch { model.getTokenInfo(loginToken.access_token) }
            } ?: run {
                if (App.authenticationManager.hasStoredLongLifeRefreshToken && BiometricUtils.canUseBiometrics(
                        this
                    )
                ) {
                    BiometricUtils.showBiometricPrompt(
                        context = this,
                        cancelFunc = { doAuth() },
                        error = { _, _ -> signOut() },
                        failure = { signOut() },
                        success = {
                            App.authenticationManager.llRt?.let { encoded ->
                                val decoded = KeystoreUtils.getDecoded(encoded = encoded, secretKeyName = getString(R.string.secret_key_name))
                                lifecycleScope.launch {
                                    checkTokensRefreshAction(this@MainActivity, decoded)
                                }
                            } ?: signOut(true)
                        }
                    )
                } else {
                    // With no tokens in memory and no usable stored token, every resume reports
                    // the signed-out state to the webview.
                    signOut()
                }
            }
        }
    }
}
