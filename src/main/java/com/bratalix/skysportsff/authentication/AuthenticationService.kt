/*
 * Declares Retrofit suspend endpoints for an OpenID-style flow covering assertion, token exchange
 * and refresh, token info, revocation, and a product redirect fetched by URL. Most request bodies
 * are untyped maps that Gson serializes to JSON, and callers obtain an implementation through
 * create(), which reuses the HTTP client held by DataMgr.
 */
package com.bratalix.skysportsff.authentication

import com.bratalix.skysportsff.data.AssertResponse
import com.bratalix.skysportsff.data.CodeExchangeItem
import com.bratalix.skysportsff.data.DataMgr
import com.bratalix.skysportsff.data.ProductRedirectResponse
import com.bratalix.skysportsff.data.TokenInfoResponse
import com.bratalix.skysportsff.data.TokenResponse
import com.bratalix.skysportsff.data.TokenRevokeResponse

import java.util.HashMap

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

interface AuthenticationService {

    @POST("openid/v1/assert")
    suspend fun getAssertion(@Body body: HashMap<String, Any?>): AssertResponse

    @POST("openid/v1/token")
    suspend fun getTokenExchange(@Body body: HashMap<String, Any?>): TokenResponse

    /**
     * Posts to the same path as getTokenExchange, so only the map the caller builds distinguishes
     * a refresh from an exchange.
     */
    @POST("openid/v1/token")
    suspend fun getTokenRefresh(@Body body: HashMap<String, Any?>): TokenResponse

    @POST("openid/v1/token_info")
    suspend fun getTokenInfo(@Body body: HashMap<String, Any?>): TokenInfoResponse

    @POST("openid/v1/token_revoke")
    suspend fun getTokenRevoke(@Body body: HashMap<String, Any?>): TokenRevokeResponse

    @GET
    suspend fun getProductRedirect(
        @Url url: String?,
        @Header("Authorization") bearer: String
    ): ProductRedirectResponse

    /**
     * Hits the same token path with a typed body instead of a map.
     */
    @POST("openid/v1/token")
    suspend fun retrieveTokenSet(@Body body: CodeExchangeItem): TokenResponse

    companion object {
        fun create(): AuthenticationService {
            // Retrofit requires the base URL to end in a slash; otherwise build() throws
            // IllegalArgumentException.
            val retrofit =
                Retrofit.Builder().baseUrl("https://auth.skybetservices.com/").client(DataMgr.client)
                    .addConverterFactory(
                        GsonConverterFactory.create()
                    ).build()
            // Each create() call builds a new Retrofit instance, so callers should keep and reuse
            // the returned service.
            return retrofit.create(AuthenticationService::class.java)
        }
    }
}
