// Stand-in for the app's servers (the sign-in host, the game's data API and the identity
// service), which can't be reached here: one MockWebServer on 127.0.0.1 whose dispatcher keeps
// just the state the app's calls need. Starting it points the app at it through the app.server
// setting.
package stubs.host

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServer : Dispatcher() {
    private val server = MockWebServer()
    private val gson = Gson()

    /** The app state's oneTrustDisabled, as the run sets it. */
    var oneTrustDisabled = 0

    /** The user that every issued id token belongs to. */
    var profile = mapOf<String, Any>("userId" to "user-1", "firstName" to "Alex", "supportedTeamId" to 7, "fullReg" to true, "partialReg" to false)

    private class Grant(val clientId: String, val challenge: String)
    private class TokenSet(val clientId: String, val access: String, val refresh: String, val id: String) {
        var expired = false
        var revoked = false
    }

    private val codes = ConcurrentHashMap<String, Grant>()
    private val tokens = CopyOnWriteArrayList<TokenSet>()
    private val assertions = ConcurrentHashMap<String, String>()
    private val legacyUsers = ConcurrentHashMap<String, String>()

    /** Every request received, in order, as "METHOD /path?query body". */
    val requests = CopyOnWriteArrayList<String>()

    fun start(): StandInServer {
        server.dispatcher = this
        server.start()
        System.setProperty("app.server", server.url("/").toString())
        return this
    }

    fun stop() {
        System.clearProperty("app.server")
        server.shutdown()
    }

    fun registerLegacyUser(username: String, pin: String) {
        legacyUsers[username] = pin
    }

    /**
     * The sign-in page: given the authorize URL the sign-in screen loaded, the user signs in and
     * the host answers with the redirect URI carrying a code bound to the client and challenge.
     */
    fun authorize(authorizeUrl: String): String {
        // No page is shown and no credentials are checked; any URL carrying client_id,
        // code_challenge and redirect_uri gets a code, and a missing one throws from getValue.
        val query = params(authorizeUrl.substringAfter('?', ""))
        val code = "code-" + UUID.randomUUID()
        codes[code] = Grant(query.getValue("client_id"), query.getValue("code_challenge"))
        return query.getValue("redirect_uri") + "?code=" + code
    }

    /** Lets an access token run out; its refresh token still works. */
    fun expire(accessToken: String) {
        tokens.filter { it.access == accessToken }.forEach { it.expired = true }
    }

    /** Ends a whole token set, refresh token included, as a sign-out does. */
    fun revoke(accessToken: String) {
        tokens.filter { it.access == accessToken }.forEach { it.revoked = true }
    }

    fun isActive(accessToken: String?) = tokens.any { it.access == accessToken && !it.revoked && !it.expired }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val body = request.body.readUtf8()
        requests.add("${request.method} ${request.path} $body")
        // Each service keeps the path under its base URL: /api/identity/sso, /secure/.../log-events.
        return when ("/" + path.substringAfterLast("/")) {
            "/state" -> json(mapOf("oneTrustDisabled" to oneTrustDisabled))
            "/authenticate" -> authenticate(request.getHeader("Authorization"))
            "/log-events" -> MockResponse().setBody("OK")
            "/sso" -> transfer(gson.fromJson(body, JsonObject::class.java).getAsJsonObject("params"))
            "/token" -> token(gson.fromJson(body, JsonObject::class.java))
            "/assert" -> assertion(gson.fromJson(body, JsonObject::class.java))
            "/token_info" -> tokenInfo(gson.fromJson(body, JsonObject::class.java))
            "/token_revoke" -> {
                val token = gson.fromJson(body, JsonObject::class.java).text("token")
                // An unknown token gets an invalid_token error, whereas OAuth 2.0 token revocation
                // reports success for tokens it does not know.
                if (tokens.none { it.access == token }) return oauthError("invalid_token", "Unknown token")
                revoke(token!!)
                json(mapOf<String, Any>())
            }
            else -> productLink(request)
        }
    }

    private fun authenticate(idToken: String?): MockResponse {
        val set = tokens.firstOrNull { it.id == idToken && !it.revoked }
            ?: return json(mapOf("code" to 4, "message" to "Invalid id token"))
        return json(profile + mapOf("code" to 0, "message" to "OK for ${set.clientId}"))
    }

    private fun transfer(params: JsonObject): MockResponse {
        val username = params.text("username")
        if (username == null || legacyUsers[username] != params.text("pin")) {
            return json(mapOf("id" to "1", "error" to "Invalid username or PIN"))
        }
        val data = mapOf("ssoTransferToken" to "transfer-" + UUID.randomUUID())
        return json(mapOf("id" to "1", "result" to mapOf("code" to 0, "success" to true, "data" to data)))
    }

    private fun token(body: JsonObject): MockResponse {
        val clientId = body.text("client_id") ?: return oauthError("invalid_client", "No client id")
        when (body.text("grant_type")) {
            "authorization_code" -> {
                val grant = codes.remove(body.text("code")) ?: return oauthError("invalid_grant", "Unknown code")
                val verifier = body.text("code_verifier") ?: ""
                // The challenge is always compared as SHA-256 with unpadded base64url;
                // code_challenge_method is never read, so a plain challenge, which OAuth PKCE
                // allows, would fail.
                val challenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (grant.clientId != clientId || grant.challenge != challenge) {
                    return oauthError("invalid_grant", "Code verifier or client does not match")
                }
            }
            "refresh_token" -> {
                val set = tokens.firstOrNull { it.refresh == body.text("refresh_token") && !it.revoked }
                    ?: return oauthError("invalid_grant", "Unknown refresh token")
                set.revoked = true
            }
            "urn:ietf:params:oauth:grant-type:jwt-bearer" ->
                assertions.remove(body.text("assertion")) ?: return oauthError("invalid_grant", "Unknown assertion")
            else -> return oauthError("unsupported_grant_type", "Unsupported grant type")
        }
        val set = TokenSet(clientId, "at-" + UUID.randomUUID(), "rt-" + UUID.randomUUID(), "id-" + UUID.randomUUID())
        tokens.add(set)
        return json(mapOf("access_token" to set.access, "refresh_token" to set.refresh, "id_token" to set.id, "token_type" to "Bearer"))
    }

    private fun assertion(body: JsonObject): MockResponse {
        if (!isActive(body.text("access_token"))) return oauthError("invalid_token", "Unknown or inactive token")
        val assertion = "as-" + UUID.randomUUID()
        assertions[assertion] = body.text("access_token")!!
        return json(mapOf("assertion" to assertion))
    }

    private fun tokenInfo(body: JsonObject): MockResponse {
        val set = tokens.firstOrNull { it.access == body.text("token") }
            ?: return oauthError("invalid_token", "Unknown token")
        return json(mapOf("active" to isActive(set.access), "client_id" to set.clientId, "scope" to "openid"))
    }

    private fun productLink(request: RecordedRequest): MockResponse {
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (request.method != "GET" || !isActive(bearer)) return json(mapOf("url" to null))
        return json(mapOf("url" to "https://products.example" + request.requestUrl!!.encodedPath + "?session=" + bearer!!.takeLast(8)))
    }

    /**
     * Errors go out with MockResponse's default status 200 and only the body marks them, whereas
     * OAuth 2.0 token endpoint errors use status 400.
     */
    private fun oauthError(error: String, description: String) = json(mapOf("error" to error, "error_description" to description))

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun JsonObject.text(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private fun params(query: String) = query.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
}
