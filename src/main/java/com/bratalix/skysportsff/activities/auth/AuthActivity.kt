/*
 * Runs sign-in inside a web view. onCreate reads the client id, watches the model's tokenResponse
 * and loads the authorize URL; every navigation passes through an inline client. URLs other than
 * the redirect go to AuthWebViewClient. A redirect's code goes to exchangeAuthCode in a coroutine.
 * authorizeUrl creates the PKCE verifier and keeps it in lastVerifier for the exchange, and the
 * model's responses drive handleTokenResponse.
 */
package com.bratalix.skysportsff.activities.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.bratalix.skysportsff.activities.BaseActivity
import com.bratalix.skysportsff.data.DataResponse
import com.bratalix.skysportsff.data.TokenResponse
import com.bratalix.skysportsff.databinding.ActivityAuthBinding
import com.bratalix.skysportsff.loadUrlWithConsent
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.launch

/**
 * The sign-in screen: an authorization-code request with PKCE on the sign-in host. The code that
 * comes back on the redirect URI is exchanged for a token set, returned as "tokenset".
 */
class AuthActivity : BaseActivity() {
    /**
     * Created lazily on first access, from the activity's store, factory and creation-extras
     * producers.
     */
    internal val model: AuthViewModel by ViewModelLazy(
        AuthViewModel::class,
        ViewModelStoreProducer(this),
        ViewModelFactoryProducer(this),
        CreationExtrasProducer(null, this)
    )

    /**
     * Empty when the intent has no "clientidkey" extra; it is then sent as an empty client_id.
     */
    var clientId = ""
    /**
     * Replaced on every authorizeUrl call, so it only ever matches the most recent challenge.
     */
    var lastVerifier = ""
    private lateinit var binding: ActivityAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        clientId = intent.getStringExtra("clientidkey") ?: ""
        // Observed with this activity as lifecycle owner, so responses are delivered only while
        // the screen is active.
        model.tokenResponse.observe(this, TokenResponseHandler(this))

        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Created once and reused for every URL that is not the redirect.
        val links = AuthWebViewClient(this)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A prefix test: any URL starting with redirectUri, whatever its query, counts as
                // the redirect and is never loaded.
                if (!url.startsWith(redirectUri)) {
                    return links.shouldOverrideUrlLoading(view, url)
                }
                // A redirect without a code (the user backed out, or an error) ends the sign-in.
                Uri.parse(url).getQueryParameter("code")?.let { code ->
                    lifecycleScope.launch { exchangeAuthCode(this@AuthActivity, code) }
                } ?: finish()
                // True in both branches, so the web view never tries to load the custom-scheme URL
                // itself.
                return true
            }
        }
        // The transfer token, when the intent has one, is already inside the URL built here.
        webView.loadUrlWithConsent(this, authorizeUrl(intent.getStringExtra("transfertokenkey")))
    }

    private fun authorizeUrl(transferToken: String?): String {
        // 32 random bytes make a 43-character verifier: 256 bits at 6 bits per unpadded base64url
        // character is ceil(256/6) = 43.
        val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
        lastVerifier = base64Url(random)
        // The challenge is the SHA-256 of the verifier's ASCII bytes, encoded the same way; the
        // 32-byte digest again gives 43 characters, which is what code_challenge_method S256
        // declares.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(lastVerifier.toByteArray(Charsets.US_ASCII)))
        // Each parameter is encoded by Uri.Builder; transfer_token is appended only when non-null,
        // so a missing extra leaves it out entirely.
        return Uri.parse("https://auth.skybetservices.com/openid/v1/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("scope", "openid")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .apply { transferToken?.let { appendQueryParameter("transfer_token", it) } }
            .build().toString()
    }

    /**
     * URL_SAFE swaps + and / for - and _, NO_WRAP drops line breaks and NO_PADDING drops trailing
     * '=', so the value can sit in a query unescaped.
     */
    private fun base64Url(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * A token set goes back to MainActivity with RESULT_OK; an error finishes without it, so
     * MainActivity signs out.
     */
    fun handleTokenResponse(response: DataResponse<TokenResponse>) {
        // Loading shows the overlay and nothing hides it again, because both other outcomes finish
        // the activity.
        when (response.status) {
            DataResponse.Status.ELoading -> binding.loadingview.visibility = View.VISIBLE
            DataResponse.Status.ESuccess -> {
                // LoginTest reads this extra back as a Serializable TokenResponse.
                setResult(RESULT_OK, Intent().putExtra("tokenset", response.data))
                finish()
            }
            // No result is set, so the caller receives RESULT_CANCELED, as LoginTest checks for a
            // refused code.
            DataResponse.Status.EError -> finish()
        }
    }

    companion object {
        // The redirect URI of the authorization request, which exchangeAuthCode sends again with
        // the code.
        internal const val redirectUri = "com.skysports.fantasyfootball.app://oauth/skybet"
    }
}
